/*
 * Maps a raw data folder URL to the storage keys of its metadata, m/z grid, RT grids and numbered
 * chunk files. It also derives parent keys and folders by walking up the key path.
 */
package com.lanteno.msdata.image.api;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

/**
 * Provides ability to link files to particular raw data file
 */
public interface RawDataLayoutHandler {

    String GRID_BIN_FILENAME = "Grid.bin";

    String RAW_FILES_FOLDER_SUFFIX = ".RAW";


    String MZ_GRID_FILE_NAME = "mzGrid.bin";

    String RT_GRID_FILE_NAME = "rtGrid.bin";

    String META_DATA_FILE_NAME = "MetaData.bin";

    /**
     * A String.format template whose %d is the chunk index, so index 3 gives "Chunk_3.bin".
     */
    String CHUNK_FILE_NAME_TEMPLATE = "Chunk_%d.bin";

    String getMetaDataFileKey(String rawDataFolderUrl);

    String getMzGridFileKey(String rawDataFolderUrl);

    String getGlobalRtGridFileKey(String rawDataFolderUrl);

    String getLocalRtGridFileKey(String rawDataFolderUrl);

    String getChunkFileKey(String rawDataFolderUrl, int chunkIndex);

    String getParentKey(String key, int i);

    CloudStorageItemReference getParentFolder(CloudStorageItemReference itemReference, int levelsToUp);

}
