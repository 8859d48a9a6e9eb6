package com.lanteno.msdata.server.api;

/**
 * Cache key of an arbitrary object; the given string is the id itself.
 */
public class ObjectCacheId implements CacheId {

    private final String id;

    public ObjectCacheId(String id) {
        // A null id is kept as given; toString then shows id='null'.
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "ObjectCacheId{" +
                "id='" + id + '\'' +
                '}';
    }
}
