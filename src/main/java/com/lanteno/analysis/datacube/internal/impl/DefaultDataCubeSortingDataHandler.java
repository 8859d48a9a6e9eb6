/*
 * Stores sorting view indexes in a local file as an int count, then that many ints, then an
 * end-of-file marker, and reads them back as count then array. A null index array writes no file,
 * and a missing file reads back as SortingData with null indexes, so the empty case round-trips.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.internal.DataCubeSortingDataHandler;
import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.log4j.Logger;

public class DefaultDataCubeSortingDataHandler implements DataCubeSortingDataHandler {
    private static final Logger LOGGER = Logger.getLogger(DefaultMetaDataHandler.class);

    @Override
    public void writeSortingData(File targetFile, SortingData sortingData) throws IOException {
        if (sortingData.viewIndexes == null) {
            LOGGER.debug("No sorting data will be written");
            return;
        }
        FileChannel channel = new FileOutputStream(targetFile).getChannel();
        FileChannelHelper.writeInt(channel, sortingData.viewIndexes.length);
        FileChannelHelper.writeIntArray(channel, sortingData.viewIndexes);
        FileChannelHelper.writeEndOfFile(channel);
        channel.close();
    }

    @Override
    public SortingData readSortingData(File targetFile) throws IOException {
        if(!targetFile.exists()){
            return new SortingData(null);
        }
        FileChannel channel = new FileInputStream(targetFile).getChannel();
        // The count written first sizes the array that is read; the trailing end-of-file marker is
        // not read back.
        int viewIndexesLength = FileChannelHelper.readInt(channel);
        int[] viewIndexes = FileChannelHelper.readIntArray(channel, viewIndexesLength);
        channel.close();

        return new SortingData(viewIndexes);
    }

}
