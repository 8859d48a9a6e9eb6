/*
 * Cache key for an image region that encodes the collection id, chunk index and local index
 * rectangle bounds in one string and also keeps the collection id as an object.
 */
package com.lanteno.msdata.server.api;

import com.lanteno.msdata.image.MSIndexRect;

public class MSImageId implements CacheId {

    private final String id;

    private final ChunkCollectionId chunkCollectionId;

    public MSImageId(final ChunkCollectionId chunkCollectionId, final int chunkIndex, final MSIndexRect localIndexRect) {
        // Six numbers are joined by dashes; for example, collection 7, chunk 3, rt 0 to 10 and mz
        // 5 to 20 give "7-3-0-10-5-20".
        this.id = String.format("%d-%d-%d-%d-%d-%d",chunkCollectionId.getId(), chunkIndex,
                localIndexRect.getRtStart(), localIndexRect.getRtEnd(),
                localIndexRect.getMzStart(), localIndexRect.getMzEnd());
        this.chunkCollectionId = chunkCollectionId;
    }

    public String getId() {
        return id;
    }

    public ChunkCollectionId getChunkCollectionId() {
        return chunkCollectionId;
    }

    @Override
    public String toString() {
        return "MSImageId{" +
                "id='" + id + '\'' +
                '}';
    }
}
