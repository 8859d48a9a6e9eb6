package com.lanteno.msdata.server.api;

/**
 * Cache key of the grid of a chunk collection: the id is the collection id, for example "5".
 */
public class MSGridId implements CacheId {

    private final String id;

    public MSGridId(final ChunkCollectionId chunkCollectionId) {
        // Only the numeric collection id is kept, so keys of the same collection have equal ids;
        // no equals or hashCode is defined, so instances compare by identity.
        this.id = Long.toString(chunkCollectionId.getId());
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "MSGridId{" +
                "id='" + id + '\'' +
                '}';
    }
}
