/*
 * Describes a chunk collection by its identifier and the source path its data comes from.
 */
package com.lanteno.msdata.server.api;

public interface ChunkCollection {
    ChunkCollectionId getId();

    String getSourcePath();

}
