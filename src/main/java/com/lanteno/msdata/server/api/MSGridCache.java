/*
 * An MSCache that stores MSGrid values keyed by MSGridId.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.msdata.image.MSGrid;

public interface MSGridCache extends MSCache<MSGridId, MSGrid>{
}
