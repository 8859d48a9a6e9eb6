/*
 * An MSCache that stores MSSpectrum values keyed by MSSpectrumId.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.msdata.image.MSSpectrum;

public interface MSSpectrumCache extends MSCache<MSSpectrumId, MSSpectrum>{
}
