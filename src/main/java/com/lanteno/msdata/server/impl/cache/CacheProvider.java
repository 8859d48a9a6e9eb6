/*
 * String-keyed object store behind the caches; the three-argument put also carries an expiration
 * time.
 */
package com.lanteno.msdata.server.impl.cache;

public interface CacheProvider {

    void put(String key, Object object);

    void put(String key, Object object, int expirationTime);

    Object get(String key);

    boolean containsKey(String id);
}
