/*
 * Implements CacheProvider on a memcached cluster through the spymemcached client. Each put stores
 * the value and then a second entry under the key plus "-marker", holding true with the same
 * expiration. containsKey looks only at that marker, while get reads the value key. Writes block
 * until the server answers, and any failure becomes an IllegalStateException.
 */
package com.lanteno.msdata.server.impl.cache;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.MemcachedClient;
import net.spy.memcached.internal.OperationFuture;

import org.apache.log4j.Logger;

public class MemcachedCacheProvider implements CacheProvider{
    private static final Logger LOG = Logger.getLogger(MemcachedCacheProvider.class);
    private static final String MARKER_SUFFIX = "-marker";

    private final MemcachedClient memcachedClient;

    private final int defaultExpirationTime;

    public MemcachedCacheProvider(int defaultExpirationTime, List<String> addresses) {
        try {
            this.defaultExpirationTime = defaultExpirationTime;
            final List<InetSocketAddress> addressObjects = AddrUtil.getAddresses(addresses);
            DefaultConnectionFactory connectionFactory = new DefaultConnectionFactory() {
                @Override
                public long getOperationTimeout() {
                    // Overrides the factory's operation timeout so that blocking calls give up
                    // after 5000 ms.
                    return 5_000L;
                }
            };

            memcachedClient = new MemcachedClient(connectionFactory, addressObjects);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void put(String key, Object object) {
        put(key, object, defaultExpirationTime);
    }

    @Override
    public void put(String key, Object object, int expirationTime) {
        // The marker is written after the value, so if the marker write fails, the value can be
        // stored while containsKey still reports false.
        rawPut(key, object, expirationTime);
        putKeyMarker(key, expirationTime);
    }

    @Override
    public Object get(String key) {
        return memcachedClient.get(key);
    }

    @Override
    public boolean containsKey(String key) {
        // A present marker does not prove the value is still there, since memcached may evict the
        // two entries independently.
        Object o = memcachedClient.get(getKeyMarker(key));
        return o != null;
    }

    private void putKeyMarker(String key, int expiration) {
        rawPut(getKeyMarker(key), true, expiration);
    }

    private String getKeyMarker(String key) {
        return key + MARKER_SUFFIX;
    }

    private void rawPut(String key, Object object, int expirationTime) {
        LOG.debug("Putting into cache: <" + key + "> -> " + object);
        OperationFuture<Boolean> operation = memcachedClient.set(key, expirationTime, object);

        try {
            // Blocks until the set completes. Any exception here, including the one thrown for a
            // false result just below, is rethrown by the catch with the same message.
            Boolean success = operation.get();
            if (!success) {
                throw new IllegalStateException("Cannot store the object: " + object + " with key: " + key);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot store the object: " + object + " with key: " + key);
        }
    }
}
