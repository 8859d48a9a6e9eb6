/*
 * Identifies a chunk collection by a source path string, given directly or built from a cloud
 * reference, and getId wraps this object in a ChunkCollectionId.
 */
package com.lanteno.msdata.server.impl;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.server.api.ChunkCollection;
import com.lanteno.msdata.server.api.ChunkCollectionId;

public class RemoteChunkCollection implements ChunkCollection {
    private final String dataFileUrl;

    public RemoteChunkCollection(String dataFileUrl) {
        this.dataFileUrl = dataFileUrl;
    }

    public RemoteChunkCollection(CloudStorageItemReference reference) {
        // Bucket "b" and key "x/y" give the path "b---x/y".
        dataFileUrl = reference.getBucket() + "---" + reference.getKey();
    }

    @Override
    public ChunkCollectionId getId() {
        return new ChunkCollectionId(this);
    }

    @Override
    public String getSourcePath() {
        return dataFileUrl;
    }

}
