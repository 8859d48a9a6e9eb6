/*
 * An MSCache that stores arbitrary Object values keyed by ObjectCacheId.
 */
package com.lanteno.msdata.server.api;

public interface ObjectCache extends MSCache<ObjectCacheId, Object> {
}
