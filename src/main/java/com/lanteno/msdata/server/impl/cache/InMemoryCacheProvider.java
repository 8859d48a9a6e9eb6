/*
 * Keeps entries in a HashMap guarded by the instance lock; no method here removes entries or
 * applies expiration.
 */
package com.lanteno.msdata.server.impl.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores data in VM. Not platform specific
 *
 */
public class InMemoryCacheProvider implements CacheProvider {

    private final Map<String, Object> cache = new HashMap<>();

    @Override
    public synchronized void put(String key, Object value) {
        cache.put(key, value);
    }

    @Override
    public void put(String key, Object object, int expirationTime) {
        // The expiration time is ignored, so such entries never expire.
        put(key, object);
    }

    @Override
    public synchronized Object get(String key) {
        return cache.get(key);
    }

    @Override
    public synchronized boolean containsKey(String key) {
        return cache.containsKey(key);
    }

}
