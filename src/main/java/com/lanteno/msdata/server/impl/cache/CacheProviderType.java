/*
 * Cache backends that Caches can build, chosen from CacheConfiguration.
 */
package com.lanteno.msdata.server.impl.cache;

public enum CacheProviderType {

    MEMCACHED,
    IN_MEMORY

}
