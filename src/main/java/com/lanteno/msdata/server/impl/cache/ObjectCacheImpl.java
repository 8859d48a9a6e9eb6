/*
 * Adapts a CacheProvider to ObjectCache by using each ObjectCacheId's id string as the provider
 * key. Puts without an expiration pass 2,592,000 seconds to the provider.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.msdata.server.api.ObjectCache;
import com.lanteno.msdata.server.api.ObjectCacheId;

public class ObjectCacheImpl extends AbstractCache<ObjectCacheId, Object> implements ObjectCache {

    protected ObjectCacheImpl(CacheProvider provider) {
        super(provider);
    }

    @Override
    public Object get(ObjectCacheId id) {
        return getProvider().get(id.getId());
    }

    @Override
    public void put(ObjectCacheId id, Object grid) {
        put(id, grid, 30 * 24 * 60 * 60);  //30 days by default
    }

    @Override
    public void put(ObjectCacheId id, Object object, int expirationTime) {
        getProvider().put(id.getId(), object, expirationTime);
    }
}
