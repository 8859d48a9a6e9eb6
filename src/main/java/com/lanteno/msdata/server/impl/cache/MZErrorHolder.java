/*
 * Stores an array of m/z error floats and saves it to, or loads it from, a file as one
 * Snappy-compressed block preceded by its compressed byte count. The layout that write produces, a
 * count and then that many bytes, is the layout that read consumes before decompressing back to
 * floats.
 */
package com.lanteno.msdata.server.impl.cache;

import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.xerial.snappy.Snappy;

public class MZErrorHolder {

    public final float[] mzErrors;

    public MZErrorHolder(float[] mzErrors) {
        this.mzErrors = mzErrors;
    }

    public void write(File outFile) throws IOException {
        FileChannel outChannel = new FileOutputStream(outFile).getChannel();
        byte[] compressedErrors = Snappy.compress(mzErrors);
        // The prefix is the compressed byte count, not the number of floats, so read knows how
        // many bytes to take before decompressing.
        FileChannelHelper.writeInt(outChannel, compressedErrors.length);
        FileChannelHelper.writeByteArray(outChannel, compressedErrors);
        outChannel.close();
    }

    public static MZErrorHolder read(File inFile) throws IOException {
        FileChannel inputChannel = null;
        try {
            inputChannel = new FileInputStream(inFile).getChannel();
            int count = FileChannelHelper.readInt(inputChannel);
            byte[] compressedErrors = FileChannelHelper.readByteArray(inputChannel, count);
            float[] uncompressedErrors = Snappy.uncompressFloatArray(compressedErrors);
            return new MZErrorHolder(uncompressedErrors);
        } finally {
            if (inputChannel != null) inputChannel.close();
        }
    }
}
