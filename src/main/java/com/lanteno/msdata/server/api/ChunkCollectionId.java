/*
 * Serializable identifier for a chunk collection, computed from the String hash code of the
 * collection's source path and widened from int to long.
 */
package com.lanteno.msdata.server.api;

import java.io.Serializable;

public class ChunkCollectionId implements Serializable {

    private final long id;

    public ChunkCollectionId(final ChunkCollection collection) {
        String path = collection.getSourcePath();
        id = path.hashCode();
    }

    public long getId() {
        return id;
    }
}
