/*
 * An MSCache that stores MSImage values keyed by MSImageId.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.msdata.image.MSImage;

public interface MSImageCache extends MSCache<MSImageId, MSImage> {
}
