/*
 * Writes each kind of value FileChannelHelper supports to one file and reads them back in the same
 * order. Plain arrays are read with a count that the caller supplies, while compressed arrays
 * carry their own length. Strings take a fixed width that is given both when writing and when
 * reading.
 */
package com.lanteno.common.io;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.READ;
import static java.nio.file.StandardOpenOption.WRITE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileChannelHelperTest {

    @TempDir
    Path dir;

    @Test
    void writesAndReadsBackArraysCompressedArraysAndFixedWidthStrings() throws IOException {
        Path file = dir.resolve("data.bin");
        int[] ints = {3, -1, 70000};
        float[] floats = {1.5f, -2f, 0f};
        short[] shorts = {7, -8};
        IntArray growable = new IntArray(10);
        growable.add(5);
        growable.add(6);
        // CREATE without TRUNCATE_EXISTING is enough here because the temporary folder starts
        // empty.
        try (FileChannel out = FileChannel.open(file, CREATE, WRITE)) {
            FileChannelHelper.writeIntArray(out, ints);
            FileChannelHelper.writeFloatArray(out, floats);
            FileChannelHelper.writeArray(out, new ShortArray(shorts));
            FileChannelHelper.writeArray(out, growable);
            FileChannelHelper.writeCompressedIntArray(out, ints);
            FileChannelHelper.writeCompressedFloatArray(out, floats);
            FileChannelHelper.writeCompressedByteArray(out, new byte[] {1, 2, 3});
            FileChannelHelper.writeString(out, "ab", 4);
            // A string longer than the width is cut, so toolong in 4 slots reads back as tool,
            // while the shorter ab reads back as ab alone.
            FileChannelHelper.writeString(out, "toolong", 4);
            FileChannelHelper.writeStringUtf8(out, "\u00e4x", 5);
        }
        try (FileChannel in = FileChannel.open(file, READ)) {
            assertArrayEquals(ints, FileChannelHelper.readIntArray(in, 3));
            assertArrayEquals(floats, FileChannelHelper.readFloatArray(in, 3));
            assertArrayEquals(shorts, FileChannelHelper.readShortArray(in, 2));
            // only the two added values are written, not the spare capacity
            assertArrayEquals(new int[] {5, 6}, FileChannelHelper.readIntArray(in, 2));
            assertArrayEquals(ints, FileChannelHelper.readCompressedIntArray(in));
            assertArrayEquals(floats, FileChannelHelper.readCompressedFloatArray(in));
            assertArrayEquals(new byte[] {1, 2, 3}, FileChannelHelper.readCompressedByteArray(in));
            // Both fixed-width strings are read in one call: two entries of width 4 each.
            assertArrayEquals(new String[] {"ab", "tool"}, FileChannelHelper.readStringArray(in, 2, 4));
            assertEquals("\u00e4x", FileChannelHelper.readStringUtf8(in, 5));
            // Ending exactly at the file size shows that every reader consumed the bytes its
            // writer produced, and no more.
            assertEquals(in.size(), in.position());
        }
    }
}
