/*
 * Switches the string handling inherited from DefaultAnnotationHandler to UTF-8, so string lengths
 * are measured in encoded bytes rather than characters.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.common.io.FileChannelHelper;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.io.Charsets;

public class DefaultUtf8AnnotationHandler extends DefaultAnnotationHandler {

    @Override
    protected void writeString(FileChannel channel, String value, int stringsLength) throws IOException {
        FileChannelHelper.writeStringUtf8(channel, value, stringsLength);
    }

    @Override
    protected String readString(FileChannel channel, int stringsLengthInBytes) throws IOException {
        return FileChannelHelper.readStringUtf8(channel, stringsLengthInBytes);
    }

    /**
     * Returns the value unchanged because the UTF-8 read and write already treat the length as a
     * byte count.
     */
    @Override
    protected int stringLengthToLengthInBytes(int stringsLength) {
        return stringsLength;
    }

    @Override
    protected String getStringFromBytes(byte[] stringBytes) {
        return new String(stringBytes, Charsets.UTF_8);
    }

    /**
     * Counts encoded bytes, not chars: "é" gives 2 and "abc" gives 3; getStringDataLength reuses
     * this count.
     */
    @Override
    protected int getStringLengthInBytes(String value) {
        return value.getBytes(Charsets.UTF_8).length;
    }

    @Override
    protected int getStringDataLength(String value) {
        return getStringLengthInBytes(value);
    }
}
