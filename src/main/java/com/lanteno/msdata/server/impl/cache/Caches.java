/*
 * Process-wide holder of one ObjectCache built over a CacheProvider chosen by CacheConfiguration.
 * IN_MEMORY gives an InMemoryCacheProvider, and MEMCACHED gives a MemcachedCacheProvider with the
 * configured expiration and URLs. getObjectCache and init build the holder on first use.
 * initializeWithInMemoryProvider replaces it with an in-memory one whatever was configured.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.msdata.server.api.ObjectCache;

import java.util.List;

import org.apache.log4j.Logger;

public class Caches {

    private final static Logger LOGGER = Logger.getLogger(Caches.class);

    private static Caches _instance;

    private final ObjectCache objectCache;

    private Caches(CacheProvider provider) {
        objectCache = new ObjectCacheImpl(provider);
    }

    private static CacheProvider getProvider() {

        CacheConfiguration configuration = CacheConfiguration.getInstance();

        LOGGER.info("Instantiating caches with configuration " + configuration);

        CacheProviderType type = configuration.getCacheProviderType();

        CacheProvider provider;

        switch (type) {
            case IN_MEMORY: {
                provider = new InMemoryCacheProvider();
                break;
            }
            case MEMCACHED: {
                int expirationTime = configuration.getDefaultExpirationTime();
                List<String> urls = configuration.getMemcachedServerUrls();
                provider = new MemcachedCacheProvider(expirationTime, urls);
                break;
            }
            default: {
                // Both current enum constants are handled above, so only a constant added later
                // would reach this branch.
                throw new IllegalStateException("Unknown provider type passed: " + type);
            }
        }

        return provider;
    }

    /**
     * This method is not synchronized itself, but both public callers that use it are synchronized
     * on the class.
     */
    private static Caches initAndGet() {
        if (_instance == null) {
            _instance = new Caches(getProvider());
        }

        return _instance;
    }

    public static void initializeWithInMemoryProvider() {
        // This overwrites any existing holder without synchronization. ObjectCache references that
        // were handed out earlier keep their old provider, while later getObjectCache calls see
        // the new, empty one.
        _instance = new Caches(new InMemoryCacheProvider());
    }

    public synchronized static ObjectCache getObjectCache() {
        return initAndGet().objectCache;
    }

    public static synchronized void init() {
        initAndGet();
    }

}
