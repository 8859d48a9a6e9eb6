/*
 * Supplies the layout-independent parts of key handling: walking up a key by path segments,
 * lifting that to a bucket-scoped reference, and the default chunk key. Subclasses add only the
 * metadata and grid keys.
 */
package com.lanteno.msdata.image.impl;

import com.google.common.base.Joiner;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msdata.image.api.RawDataLayoutHandler;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static com.lanteno.analysis.storage.cloud.CloudStorageItemReference.CLOUD_REFERENCE_URL_SEPARATOR;

public abstract class AbstractDataLayoutHandler implements RawDataLayoutHandler {

    @Override
    public String getParentKey(String key, int levelsToUp) {
        // The input key loses one trailing separator, is split into segments, loses its last
        // levelsToUp segments and is joined back. With "/" as the separator, "a/b/c/" and 1 give
        // "a/b".
        String baseUrl = key;
        baseUrl = removeLastSlash(baseUrl);
        // The LinkedList copy is needed because the list from Arrays.asList is fixed-size and its
        // remove would throw UnsupportedOperationException.
        List<String> urlParts = new LinkedList<>(Arrays.asList(baseUrl.split(CLOUD_REFERENCE_URL_SEPARATOR)));
        for (int i = 0; i < levelsToUp; i++) {
            // If levelsToUp is larger than the number of segments, the remove on an empty list
            // throws IndexOutOfBoundsException.
            urlParts.remove(urlParts.size() - 1);
        }
        return Joiner.on(CLOUD_REFERENCE_URL_SEPARATOR).join(urlParts);
    }

    @Override
    public CloudStorageItemReference getParentFolder(CloudStorageItemReference ref, int levelsUp) {
        String originalKey = ref.getKey();
        String parentKey = getParentKey(originalKey, levelsUp);
        // The bucket is kept, so the parent always lies in the same bucket as the input reference.
        return new CloudStorageItemReference(ref.getBucket(), parentKey);
    }

    private static String removeLastSlash(String baseUrl) {
        if (baseUrl.endsWith(CLOUD_REFERENCE_URL_SEPARATOR)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        return baseUrl;
    }

    //Default impl
    @Override
    public String getChunkFileKey(String rawDataFolderUrl, int chunkIndex) {
        String chunkName = String.format(RawDataLayoutHandler.CHUNK_FILE_NAME_TEMPLATE, chunkIndex);
        // Trimming the folder's trailing separator avoids a doubled one, so "x/" and 2 give
        // "x/Chunk_2.bin".
        return removeLastSlash(rawDataFolderUrl) + CLOUD_REFERENCE_URL_SEPARATOR + chunkName;
    }

}
