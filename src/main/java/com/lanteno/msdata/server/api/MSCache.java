package com.lanteno.msdata.server.api;

/**
 * Cache keyed by a CacheId; the value provider is called to fill an entry that is missing.
 */
public interface MSCache<K extends CacheId, V> {

    /**
     * Expiration time in seconds. After specified amount of time (30 days for now)
     * each object should disappear from the cache automatically
     */
    int EXPIRATION_TIME_30_DAYS = 30 * 24 * 3600;

    V get(K key);

    V get(K key, CacheEmptyCallback<V> valueProvider);

    void put(K key, V value);

    void put(K key, V value, int expirationTimeSec);

    boolean containsKey(K key);

    void putIfAbsent(K key, CacheEmptyCallback<V> valueProvider);
}
