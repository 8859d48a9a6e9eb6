/*
 * Stores a data cube version as a single long in its own file and reads it back, treating a
 * missing file as version 0.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class LocalDataCubeVersionReader {

    private static final String CANT_READ_DATACUBE_VERSION_ERROR_MSG = "Can't read datacube version";

    public static DataCubeVersion read(File file) {
        try(FileChannel channel = new FileInputStream(file).getChannel()) {
            long version = FileChannelHelper.readLong(channel);
            return DataCubeVersion.create(version);
        } catch (FileNotFoundException fileNotFound){
            // A missing file is not an error here; it yields version 0.
            return DataCubeVersion.create(0L);
        } catch (IOException e) {
            // Any other I/O failure is wrapped in DataCubeException, which callers need not
            // declare.
            throw new DataCubeException(CANT_READ_DATACUBE_VERSION_ERROR_MSG, e);
        }
    }

    public static void write(File targetFile, DataCubeVersion version) {
        // Append is false, so the file is truncated and afterwards holds only the new long.
        try(FileChannel channel = new FileOutputStream(targetFile, false).getChannel()) {
            FileChannelHelper.writeLong(channel, version.getVersion());
        } catch (IOException e) {
            throw new DataCubeException(CANT_READ_DATACUBE_VERSION_ERROR_MSG, e);
        }
    }
}
