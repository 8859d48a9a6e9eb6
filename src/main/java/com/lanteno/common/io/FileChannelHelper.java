/*
 * Static helpers that write and read values, arrays, strings and serialized objects through a
 * FileChannel, each in a fixed binary layout. Numbers use ByteBuffer's default big-endian order.
 * Plain arrays are written with no length, so the reader must pass the count it expects.
 * Compressed arrays and serialized objects are instead prefixed by a 4-byte byte count. Strings
 * take a fixed width: they are padded with spaces when written and trimmed when read. The methods
 * share no state except the channel's position, so reads must follow the same order as the writes,
 * while the "At" writers use an absolute offset.
 */
package com.lanteno.common.io;

import com.lanteno.common.utils.array.ArrayInterface;
import com.lanteno.common.utils.array.FloatArray;
import com.lanteno.common.utils.array.IntArray;
import com.lanteno.common.utils.array.ShortArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.commons.io.Charsets;
import org.xerial.snappy.Snappy;

public class FileChannelHelper {
    /**
     * The filler is the single byte a space encodes to in UTF-8, so padding added by
     * writeStringUtf8 is stripped by the trim in readStringUtf8.
     */
    private static final byte UTF_8_STRING_FILLER = " ".getBytes(Charsets.UTF_8)[0];
    /**
     * writeEndOfFile writes this value twice; the cast to byte keeps the low eight bits, so each
     * marker byte has all bits set.
     */
    private static final int END_OF_FILE_BYTE = 0xFF;

    /**
     * A boolean takes a full 4-byte int, 1 for true and 0 for false, so the record has the same
     * width as writeInt.
     */
    public static void writeBoolean(FileChannel fileChannel, boolean value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        int b = 0;
        if(value) {
            b = 1;
        }
        // Putting the value through the int view leaves bb's own position at 0 and its limit at 4,
        // so the write below sends all four bytes without a flip.
        bb.asIntBuffer().put(b);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * Any nonzero int reads as true, not only the 1 that writeBoolean stores.
     */
    public static boolean readBoolean(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        // The read moved the position to the end, and the int view starts at the buffer's current
        // position, so without the rewind the view would be empty.
        bb.rewind();
        int value = bb.asIntBuffer().get();
        cleanupBuffer(bb);
        return value != 0;
    }

    public static void writeInt(FileChannel fileChannel, int value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.asIntBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    public static void writeLong(FileChannel fileChannel, long value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(8);
        bb.asLongBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    public static void writeDouble(FileChannel fileChannel, double value) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(8);
        bb.asDoubleBuffer().put(value);
        fileChannel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * The positional write puts the 4 bytes at pos and leaves the channel's own position
     * unchanged, so bytes already written can be overwritten without disturbing later sequential
     * writes.
     */
    public static void writeIntAt(FileChannel fileChannel, int value, long pos) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        bb.asIntBuffer().put(value);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
    }

    public static byte readByte(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(1);
        fileChannel.read(bb);
        bb.rewind();
        byte value = bb.get();
        cleanupBuffer(bb);
        return value;
    }

    public static int readInt(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        bb.rewind();
        int value = bb.asIntBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static long readLong(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(8);
        fileChannel.read(bb);
        bb.rewind();
        long value = bb.asLongBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static float readFloat(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(4);
        fileChannel.read(bb);
        bb.rewind();
        float value = bb.asFloatBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    public static double readDouble(FileChannel fileChannel) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(8);
        fileChannel.read(bb);
        bb.rewind();
        double value = bb.asDoubleBuffer().get();
        cleanupBuffer(bb);
        return value;
    }

    /**
     * The byte size is the element count shifted left by 3, that is times 8, so 5 longs need 40
     * bytes. Only the elements are written, so the caller must keep the returned count and pass it
     * to readLongArray.
     */
    public static int writeLongArray(FileChannel fileChannel, long[] longArray) throws IOException {
        int packetCount = longArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        bb.asLongBuffer().put(longArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * packetCount must equal the count that was written; the buffer holds packetCount × 8 bytes
     * and all of them are copied out, and a direct buffer starts zeroed, so any bytes the channel
     * did not supply come back as 0.
     */
    public static long[] readLongArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        fileChannel.read(bb);
        bb.rewind();
        long[] longArray = new long[packetCount];
        bb.asLongBuffer().get(longArray);
        cleanupBuffer(bb);
        return longArray;
    }

    public static int writeIntArray(FileChannel fileChannel, int[] intArray) throws IOException {
        int packetCount = intArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asIntBuffer().put(intArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * The shift by 2 gives 4 bytes per int, so 3 ints read 12 bytes.
     */
    public static int[] readIntArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        int[] intArray = new int[packetCount];
        bb.asIntBuffer().get(intArray);
        cleanupBuffer(bb);
        return intArray;
    }

    /**
     * Same layout as writeIntArray but at an absolute offset, leaving the channel's position where
     * it was.
     */
    public static int writeIntArrayAt(FileChannel fileChannel, int[] intArray, long pos) throws IOException {
        int packetCount = intArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asIntBuffer().put(intArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    /**
     * The record is a 4-byte length of the compressed bytes followed by those bytes. The returned
     * value is that compressed size, not the input length: if compression yields 120 bytes, 124
     * bytes reach the channel and 120 is returned.
     */
    public static int writeCompressedByteArray(FileChannel fileChannel, byte[] byteArray) throws IOException {
        byte[] comressedArray = Snappy.compress(byteArray);
        writeInt(fileChannel, comressedArray.length);
        /* raw data */
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    /**
     * The length prefix tells how many compressed bytes follow, so the channel must be positioned
     * at a prefix written by writeCompressedByteArray.
     */
    public static byte[] readCompressedByteArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        /* raw data */
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompress(comressedArray);
    }

    public static int writeCompressedIntArray(FileChannel fileChannel, int[] intArray) throws IOException {
        byte[] comressedArray = Snappy.compress(intArray);
        writeInt(fileChannel, comressedArray.length);
        /* raw data */
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    /**
     * Data must come from writeCompressedIntArray; each element type has its own matching pair
     * because the decoder chosen fixes how the bytes are regrouped into elements.
     */
    public static int[] readCompressedIntArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        /* raw data */
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressIntArray(comressedArray);
    }

    public static int writeCompressedFloatArray(FileChannel fileChannel, float[] floatArray) throws IOException {
        byte[] comressedArray = Snappy.compress(floatArray);
        writeInt(fileChannel, comressedArray.length);
        /* raw data */
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    public static float[] readCompressedFloatArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        /* raw data */
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressFloatArray(comressedArray);
    }

    public static int writeCompressedDoubleArray(FileChannel fileChannel, double[] doubleArray) throws IOException {
        byte[] comressedArray = Snappy.compress(doubleArray);
        writeInt(fileChannel, comressedArray.length);
        /* raw data */
        writeByteArray(fileChannel, comressedArray);
        return comressedArray.length;
    }

    public static double[] readCompressedDoubleArray(FileChannel fileChannel) throws IOException {
        int count = readInt(fileChannel);
        /* raw data */
        byte[] comressedArray = readByteArray(fileChannel, count);
        return Snappy.uncompressDoubleArray(comressedArray);
    }

    public static int writeFloatArray(FileChannel fileChannel, float[] floatArray) throws IOException {
        int packetCount = floatArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asFloatBuffer().put(floatArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static int writeFloatArrayAt(FileChannel fileChannel, float[] intArray, long pos) throws IOException {
        int packetCount = intArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        bb.asFloatBuffer().put(intArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static float[] readFloatArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 2);
        fileChannel.read(bb);
        bb.rewind();
        float[] floatArray = new float[packetCount];
        bb.asFloatBuffer().get(floatArray);
        cleanupBuffer(bb);
        return floatArray;
    }

    public static int writeShortArray(FileChannel fileChannel, short[] shortArray) throws IOException {
        int packetCount = shortArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        bb.asShortBuffer().put(shortArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static int writeShortArrayAt(FileChannel fileChannel, short[] intArray, long pos) throws IOException {
        int packetCount = intArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        bb.asShortBuffer().put(intArray);
        fileChannel.write(bb, pos);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static int writeByteArray(FileChannel fileChannel, byte[] byteArray) throws IOException {
        int packetCount = byteArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount);
        bb.put(byteArray);
        // Unlike the view-based writers, a bulk put moves bb's position to the end, so without
        // this rewind the write would send nothing.
        bb.rewind();
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static short[] readShortArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 1);
        fileChannel.read(bb);
        bb.rewind();
        short[] shortArray = new short[packetCount];
        bb.asShortBuffer().get(shortArray);
        cleanupBuffer(bb);
        return shortArray;
    }

    public static byte[] readByteArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount);
        fileChannel.read(bb);
        bb.rewind();
        byte[] byteArray = new byte[packetCount];
        bb.get(byteArray);
        cleanupBuffer(bb);
        return byteArray;
    }

    public static int writeDoubleArray(FileChannel fileChannel, double[] doubleArray) throws IOException {
        int packetCount = doubleArray.length;
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        bb.asDoubleBuffer().put(doubleArray);
        fileChannel.write(bb);
        cleanupBuffer(bb);
        return packetCount;
    }

    public static double[] readDoubleArray(FileChannel fileChannel, int packetCount) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(packetCount << 3);
        fileChannel.read(bb);
        bb.rewind();
        double[] doubleArray = new double[packetCount];
        bb.asDoubleBuffer().get(doubleArray);
        cleanupBuffer(bb);
        return doubleArray;
    }

    /**
     * Reads packetCount fixed-width strings in one pass, each of length chars at 2 bytes per char,
     * in the layout writeString produces; 3 strings of length 10 take 60 bytes. The trim removes
     * the padding, but it also drops any leading or trailing whitespace the original strings had.
     */
    public static String[] readStringArray(FileChannel fileChannel, int packetCount, int length) throws IOException {
        String[] stringArray = new String[packetCount];
        ByteBuffer bb = ByteBuffer.allocateDirect((packetCount * length) << 1);
        fileChannel.read(bb);
        bb.rewind();
        CharBuffer charBuffer = bb.asCharBuffer();
        for(int currentStringIndex = 0; currentStringIndex < packetCount; currentStringIndex++) {
            char[] charArray = new char[length];
            // the char buffer advances its own position, so each string fills charArray from the start
            charBuffer.get(charArray, 0, length);
            String rawString = new String(charArray);
            stringArray[currentStringIndex] = rawString.trim();
        }
        cleanupBuffer(bb);
        return stringArray;
    }

    public static void writeEndOfFile(FileChannel fileChannel) throws IOException {
        // This is a heap buffer, and the two puts advance its position, so the flip below sets the
        // limit to 2 and the position to 0 before the write.
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.put((byte) END_OF_FILE_BYTE);
        bb.put((byte) END_OF_FILE_BYTE);
        bb.flip();
        fileChannel.write(bb);
        bb.clear();
        cleanupBuffer(bb);
    }

    /**
     * Only ShortArray, FloatArray and IntArray are handled, each written raw through the matching
     * writer with no type tag or length. Any other ArrayInterface writes nothing, so a reader must
     * already know the element type and count.
     */
    public static void writeArray(FileChannel fileChannel, ArrayInterface chunkIntnesities) throws IOException {
        if(chunkIntnesities instanceof ShortArray) {
            writeShortArray(fileChannel, ((ShortArray) chunkIntnesities).getArray());
        } else if(chunkIntnesities instanceof FloatArray) {
            writeFloatArray(fileChannel, ((FloatArray) chunkIntnesities).getArray());
        } else if(chunkIntnesities instanceof IntArray) {
            writeIntArray(fileChannel, ((IntArray) chunkIntnesities).getArray());
        }
    }

    /**
     * Always writes exactly maxLength chars at 2 bytes each: longer strings are cut and shorter
     * ones are padded with spaces. For example, "abc" with maxLength 5 becomes "abc  " and is
     * written as 10 bytes; readString with length 5 trims it back to "abc".
     */
    public static void writeString(FileChannel channel, String str, int maxLength) throws IOException {
        String preparedString;
        if(str.length() > maxLength) {
            preparedString = str.substring(0, maxLength);
        } else {
            StringBuilder stringBuilder = new StringBuilder(str);
            while(stringBuilder.length() < maxLength) {
                stringBuilder.append(" ");
            }
            preparedString = stringBuilder.toString();
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(maxLength << 1);
        bb.asCharBuffer().put(preparedString);
        channel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * length must equal the maxLength used when the string was written, because the width is fixed
     * and nothing in the data marks it.
     */
    public static String readString(FileChannel channel, int length) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(length << 1);
        channel.read(bb);
        bb.rewind();
        char[] charArray = new char[length];
        bb.asCharBuffer().get(charArray);
        cleanupBuffer(bb);
        String rawString = new String(charArray);
        return rawString.trim();
    }

    /**
     * The object is serialized into memory first so its byte size is known. The record is a 4-byte
     * size followed by those bytes, which is the layout readSerializable expects.
     */
    public static void writeSerializable(FileChannel channel, Serializable serializable) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ObjectOutputStream outputStream = new ObjectOutputStream(stream);
        outputStream.writeObject(serializable);
        byte[] bytes = stream.toByteArray();
        int size = bytes.length;
        writeInt(channel, size);
        writeByteArray(channel, bytes);
    }

    /**
     * If the object's class cannot be found, the method returns null rather than throwing, so
     * callers must handle null; other read failures still throw IOException.
     */
    public static Serializable readSerializable(FileChannel channel) throws IOException {
        int objectSize = readInt(channel);
        byte[] bytes = readByteArray(channel, objectSize);
        ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
        ObjectInputStream objectStream = new ObjectInputStream(stream);
        try {
            Object object = objectStream.readObject();
            return (Serializable) object;
        } catch (ClassNotFoundException e) {
            //Normally this should not happen
            return null;
        }
    }

    /**
     * The fixed width counts UTF-8 bytes, not chars. "héllo" encodes to 6 bytes, so maxLength 8
     * appends 2 filler bytes, while maxLength 4 keeps only the first 4 bytes.
     */
    public static void writeStringUtf8(FileChannel channel, String str, int maxLength) throws IOException {
        byte[] stringBytes = str.getBytes(Charsets.UTF_8);
        int stringBytesLength = stringBytes.length;
        byte[] preparedBytes;
        if(stringBytesLength != maxLength) {
            preparedBytes = new byte[maxLength];
            if(stringBytesLength > maxLength) {
                System.arraycopy(stringBytes, 0, preparedBytes, 0, maxLength);
            } else {
                System.arraycopy(stringBytes, 0, preparedBytes, 0, stringBytesLength);
                if(stringBytesLength < maxLength) {
                    Arrays.fill(preparedBytes, stringBytesLength, maxLength, UTF_8_STRING_FILLER);
                }
            }
        } else {
            // When the lengths are equal no copy is needed, so the encoded array is used as is.
            preparedBytes = stringBytes;
        }
        // A wrapped array starts at position 0 with its limit at its length, so all maxLength
        // bytes are written without a flip.
        ByteBuffer bb = ByteBuffer.wrap(preparedBytes);
        channel.write(bb);
        cleanupBuffer(bb);
    }

    /**
     * length is a byte count and must equal the maxLength given to writeStringUtf8; the trim after
     * decoding removes the space filler.
     */
    public static String readStringUtf8(FileChannel channel, int length) throws IOException {
        ByteBuffer bb = ByteBuffer.allocateDirect(length);
        channel.read(bb);
        bb.rewind();
        byte[] bytes = new byte[length];
        bb.get(bytes);
        final String value = new String(bytes, Charsets.UTF_8).trim();
        FileChannelHelper.cleanupBuffer(bb);
        return value;
    }

    /**
     * Every helper hands its buffer here right after the transfer and does not touch the buffer
     * afterwards; the release itself is done by DirectMemoryCleaner.destroyBuffer.
     */
    private static void cleanupBuffer(final ByteBuffer bb) {
        DirectMemoryCleaner.destroyBuffer(bb);
    }
}
