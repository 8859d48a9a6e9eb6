/*
 * Specialises CloudAnnotationHandler for UTF-8 text: strings are read as UTF-8 byte runs, both
 * lazily from a CloudLazyChannel and directly from a local FileChannel. The local work is handed
 * to DefaultUtf8AnnotationHandler.
 */
package com.lanteno.analysis.datacube.impl.lazyreader;

import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultUtf8AnnotationHandler;
import com.lanteno.analysis.storage.cloud.CloudStorageService;
import com.lanteno.common.io.FileChannelHelper;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.Charsets;

public class CloudUtf8AnnotationHandler extends CloudAnnotationHandler {

    public CloudUtf8AnnotationHandler(CloudStorageService cloudStorageService, CloudDataCubeDownloader cloudDataCubeDownloader) {
        super(cloudStorageService, cloudDataCubeDownloader);
    }

    @Override
    protected LazyReadResult<String> readString(CloudLazyChannel channel, int stringsLengthInBytes) throws IOException {
        // Reserves exactly stringsLengthInBytes bytes through readStringUtf8, not two bytes per
        // character.
        return channel.readStringUtf8(stringsLengthInBytes);
    }

    @Override
    protected String readString(FileChannel channel, int stringLengthInBytes) throws IOException {
        return FileChannelHelper.readStringUtf8(channel, stringLengthInBytes);
    }

    @Override
    protected int stringLengthToLengthInBytes(int length) {
        // Returns the length unchanged, because in UTF-8 mode a string length already counts
        // bytes; 12 stays 12.
        return length;
    }

    @Override
    protected String getStringFromBytes(byte[] bytes) {
        return new String(bytes, Charsets.UTF_8);
    }

    @Override
    protected DataCubeAnnotationHandler localHandler() {
        return new DefaultUtf8AnnotationHandler();
    }
}
