/*
 * Keeps the header layout of DefaultMetaDataHandler but sends every header string through
 * FileChannelHelper's UTF-8 read and write, so files written by this handler must be read back
 * with it.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.common.io.FileChannelHelper;

import java.io.IOException;
import java.nio.channels.FileChannel;

public class DefaultUtf8MetaDataHandler extends DefaultMetaDataHandler {

    @Override
    protected void writeString(FileChannel channel, String value, int stringsLength) throws IOException {
        FileChannelHelper.writeStringUtf8(channel, value, stringsLength);
    }

    @Override
    protected String readString(FileChannel channel, int stringsLength) throws IOException {
        return FileChannelHelper.readStringUtf8(channel, stringsLength);
    }
}
