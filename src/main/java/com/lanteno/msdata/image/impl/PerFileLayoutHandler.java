/*
 * Resolves the metadata, m/z grid and local RT grid as direct children of the raw data folder.
 * Chunk keys and parent lookups come from the base class.
 */
package com.lanteno.msdata.image.impl;

import static com.lanteno.analysis.storage.cloud.CloudStorageItemReference.childObjectForKey;

/**
 * Recreates layout of Ms1DataFiles where one file in a folder corresponds to one injection
 */
public class PerFileLayoutHandler extends AbstractDataLayoutHandler {

    @Override
    public String getMetaDataFileKey(String rawDataFolderUrl) {
        return childObjectForKey(rawDataFolderUrl, META_DATA_FILE_NAME);
    }

    @Override
    public String getMzGridFileKey(String rawDataFolderUrl) {
        return childObjectForKey(rawDataFolderUrl, MZ_GRID_FILE_NAME);
    }

    @Override
    public String getGlobalRtGridFileKey(String rawDataFolderUrl) {
        // This layout keeps only a per-folder RT grid, so callers must use getLocalRtGridFileKey
        // instead.
        throw new IllegalStateException("There is no global RT grid in Per File data layout");
    }

    @Override
    public String getLocalRtGridFileKey(String rawDataFolderUrl) {
        return childObjectForKey(rawDataFolderUrl, RT_GRID_FILE_NAME);
    }
}
