/*
 * Writes and reads a grid file holding an int count, then that many long IDs, then the end marker
 * written by FileChannelHelper. writeGrid refuses unsorted containers through handlerUnsorted
 * before writing. readGrid reads the count and IDs back and builds a container through
 * createContainer. Subclasses can override both hooks.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataCubeGridHandler;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerFactory;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.IdentityBasicDataContainerFactory;
import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.joda.primitives.list.PrimitiveList;

public class SingleGridDataCubeHandler implements DataCubeGridHandler {
    /**
     * Factory used by createContainer to turn the ID array read from a grid file into a container.
     */
    private DataContainerFactory defaultContainerHandler = new IdentityBasicDataContainerFactory();

    @Override
    public void writeGrid(File gridFile, DataContainer itemsInfo) throws IOException {
        // The value returned by handlerUnsorted is discarded, and writing continues with itemsInfo
        // as passed in.
        if (!itemsInfo.isSorted()) {
            handlerUnsorted(itemsInfo);
        }


        PrimitiveList<Long> idColumn = itemsInfo.getIdColumnData();
        FileOutputStream fileOutputStream = new FileOutputStream(gridFile);
        FileChannel channel = fileOutputStream.getChannel();

        FileChannelHelper.writeInt(channel, idColumn.size());
        long[] unboxedIds = new long[idColumn.size()];
        for (int i = 0; i < idColumn.size(); i++) {
            Long id = idColumn.get(i);
            // Unboxing throws NullPointerException if any ID in the column is null.
            unboxedIds[i] = id;
        }

        FileChannelHelper.writeLongArray(channel, unboxedIds);
        FileChannelHelper.writeEndOfFile(channel);
        channel.close();
        fileOutputStream.close();
    }

    protected DataContainer handlerUnsorted(DataContainer itemsInfo) {
        throw new IllegalArgumentException("IDs are not sorted. Please sort the rows before persisting.");
    }

    @Override
    public DataContainer readGrid(File gridFile) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(gridFile);
        FileChannel channel = fileInputStream.getChannel();
        // Reads the count written first; the end marker after the IDs is not read.
        int idsSize = FileChannelHelper.readInt(channel);
        long[] ids = FileChannelHelper.readLongArray(channel, idsSize);
        DataContainer dataContainer = createContainer(ids);
        channel.close();
        fileInputStream.close();
        return dataContainer;
    }

    /**
     * Subclasses override this to return a different container for the IDs read.
     */
    protected DataContainer createContainer(long[] ids) {
        return defaultContainerHandler.create(ids);
    }
}
