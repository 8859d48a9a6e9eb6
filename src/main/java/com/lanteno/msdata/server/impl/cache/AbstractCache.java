/*
 * Base class for MSCache implementations that checks whether a key is present through a
 * CacheProvider, keyed by the string from CacheId.getId(). The get(id) and put operations come
 * from the MSCache contract and are left for subclasses to supply. The two callback methods
 * compute a value through CacheEmptyCallback on a miss and store it with put, so later calls with
 * the same id find it.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.common.logging.LoggingUtil;
import com.lanteno.msdata.server.api.CacheEmptyCallback;
import com.lanteno.msdata.server.api.CacheId;
import com.lanteno.msdata.server.api.MSCache;

import org.apache.log4j.Logger;

public abstract class AbstractCache<K extends CacheId, V> implements MSCache<K, V> {

    private final static Logger LOG = Logger.getLogger(AbstractCache.class);

    private final CacheProvider provider;

    protected AbstractCache(CacheProvider provider) {
        this.provider = provider;
    }

    protected CacheProvider getProvider() {
        return provider;
    }

    @Override
    public V get(K id, CacheEmptyCallback<V> failureCallback) {

        final String tag = LoggingUtil.wrapTag(getClass().getSimpleName());

        // On a miss, the value from the callback is stored and returned even if it is null.
        if (!containsKey(id)) {
            LOG.debug(tag + "Cache is missing value for ID = " + id + ". Calculating...");
            final V value = failureCallback.provideValue();
            put(id, value);
            return value;
        }

        LOG.debug(tag + "Cache CONTAINS value for ID = " + id + ".");

        // If the single-argument get throws after containsKey reported the key present, the
        // callback recomputes the value and overwrites the entry.
        try {
            return get(id);
        } catch (Exception e) {
            LOG.debug(tag + "Failed to obtain cached value for key: " + id + ". Using failure callback instead.");
            V value = failureCallback.provideValue();
            put(id, value);
            return value;
        }

    }

    @Override
    public void putIfAbsent(K id, CacheEmptyCallback<V> cacheEmptyCallback) {
        final String tag = LoggingUtil.wrapTag(getClass().getSimpleName());
        // An entry that is already present is never recomputed or replaced by this method.
        if (containsKey(id)) {
            LOG.debug(tag + "Cache already contains value for ID = " + id + ". Skipping...");
            return;
        }

        LOG.debug(tag + "Cache does NOT contain value for ID = " + id + ". Filling the value from callback...");

        final V value = cacheEmptyCallback.provideValue();
        put(id, value);
    }

    @Override
    public boolean containsKey(K id) {
        return provider.containsKey(id.getId());
    }
}
