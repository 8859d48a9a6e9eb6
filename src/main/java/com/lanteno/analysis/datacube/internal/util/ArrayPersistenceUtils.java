/*
 * Serializes data-cube columns to and from a FileChannel as fixed-width binary records, choosing
 * the format by element type. Types are matched by class or by class name, and primitive and boxed
 * forms are treated alike. Booleans take one byte each and are read back as true only when that
 * byte is 1. Text columns are described by a descriptor string, which StringsStorageDetails parses
 * into a class, an optional character length and a separate-storage flag. The size method and both
 * text readers interpret that descriptor the same way, so record widths agree.
 */
package com.lanteno.analysis.datacube.internal.util;

import com.google.common.base.MoreObjects;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.lanteno.common.io.FileChannelHelper;
import com.lanteno.datacube.impl.LongText;

import java.io.IOException;
import java.nio.channels.FileChannel;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayObjectList;

public class ArrayPersistenceUtils {

    /**
     * Fixed character length of every plain String value, and the fallback length for a LongText
     * column whose descriptor gives none.
     */
    public static final int DEFAULT_STRING_LENGTH = 100;
    /**
     * Separates the class name from the persisted length in a text-column descriptor, as in a
     * class name followed by _l:50.
     */
    public static final String DATA_LENGTH_CONCATENATOR = "_l:";
    /**
     * Marks a descriptor whose text is stored as int values instead of inline characters; when
     * present, any length in the descriptor is ignored.
     */
    public static final String STRING_PERSIST_SEPARATELY_FLAG = "_p:sep";
    private static final String UNSUPPORTED_TEXT_TYPE_ERROR_MSG = "Unsupported text type: ";
	private static final String UNSUPPORTED_TYPE_ERROR_MSG = "Unsupported type: ";

	/**
	 * Writes a whole row in one call by casting rowSlice to the joda list class that matches
	 * rowType and passing its backing array to FileChannelHelper. A rowSlice of any other list
	 * class fails with ClassCastException, and text types throw IllegalArgumentException.
	 */
	public static void writeRowOfType(FileChannel currentChunkChannel, PrimitiveList rowSlice, Class rowType) throws IOException {
        if (int.class.equals(rowType) || Integer.class.equals(rowType)) {
            writeIntRow(currentChunkChannel, rowSlice);
        } else if (byte.class.equals(rowType) || Byte.class.equals(rowType)) {
            writeByteRow(currentChunkChannel, rowSlice);
        } else if (long.class.equals(rowType) || Long.class.equals(rowType)) {
            writeLongRow(currentChunkChannel, rowSlice);
        } else if (float.class.equals(rowType) || Float.class.equals(rowType)) {
            writeFloatRow(currentChunkChannel, rowSlice);
        } else if (double.class.equals(rowType) || Double.class.equals(rowType)) {
            writeDoubleRow(currentChunkChannel, rowSlice);
        } else if (boolean.class.equals(rowType) || Boolean.class.equals(rowType)) {
            writeBooleanRow(currentChunkChannel, rowSlice);
        } else {
            throw new IllegalArgumentException("Cannot write row of type. " + UNSUPPORTED_TYPE_ERROR_MSG + rowType);
        }
    }

    private static void writeLongRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		FileChannelHelper.writeLongArray(channel, ((ArrayLongList) rowSlice).getLongArray());
	}

	private static void writeBooleanRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		// Booleans go out as one byte per value; the readers treat a byte equal to 1 as true and
		// any other byte as false.
		FileChannelHelper.writeByteArray(channel, ((ArrayBooleanList) rowSlice).getByteArray());
	}

	private static void writeDoubleRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		FileChannelHelper.writeDoubleArray(channel, ((ArrayDoubleList) rowSlice).getDoubleArray());
	}

	private static void writeFloatRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		FileChannelHelper.writeFloatArray(channel, ((ArrayFloatList) rowSlice).getFloatArray());
	}

	private static void writeIntRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		FileChannelHelper.writeIntArray(channel, ((ArrayIntList) rowSlice).getIntArray());
	}

	private static void writeByteRow(FileChannel channel, PrimitiveList rowSlice) throws IOException {
		FileChannelHelper.writeByteArray(channel, ((ArrayByteList) rowSlice).getByteArray());
	}

	/**
	 * Delegates by class name, so int.class and Integer.class both match, since their names are
	 * int and java.lang.Integer.
	 */
	public static int determineSizeInBytes(Class type) {
		return determineSizeInBytes(type.getName());
	}

    /**
     * Width of one stored value: 4 for int and float, 8 for long and double, 1 for byte and
     * boolean. A row of n ints therefore takes 4n bytes.
     */
    public static int determineSizeInBytes(String type) {
        if (int.class.getName().equals(type) || Integer.class.getName().equals(type)) {
            return 4;
        } else if (byte.class.getName().equals(type) || Byte.class.getName().equals(type)) {
            return 1;
        } else if (long.class.getName().equals(type) || Long.class.getName().equals(type)) {
            return 8;
        } else if (float.class.getName().equals(type) || Float.class.getName().equals(type)) {
            return 4;
        } else if (double.class.getName().equals(type) || Double.class.getName().equals(type)) {
            return 8;
        } else if (boolean.class.getName().equals(type) || Boolean.class.getName().equals(type)) {
            return 1;
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }

    /**
     * Width of one stored text value, which must match what readObjectOfTextType consumes so that
     * later offsets stay aligned. A separately stored column uses a 4-byte int whatever its class.
     * Otherwise the slot is twice the character length, so a plain String takes 200 bytes, and a
     * LongText takes 100 with length 50 or 200 with no length.
     */
    public static int determineSizeInBytesForTextType(final StringsStorageDetails stringsStorageDetails) {
        if (stringsStorageDetails.persistedSeparately) {
            return determineSizeInBytes(int.class);
        }
        if (String.class.equals(stringsStorageDetails.clazz)) {
            // DEFAULT_STRING_LENGTH is the length readObjectOfTextType uses for String.
            return 2 * DEFAULT_STRING_LENGTH;
        } else if (stringsStorageDetails.clazz.getName().contains("LongText")) {
            // Reached for any class whose name contains LongText; a null length falls back to
            // DEFAULT_STRING_LENGTH, the same choice both text readers make.
            final int length = stringsStorageDetails.stringPersistedLength == null ? DEFAULT_STRING_LENGTH : stringsStorageDetails.stringPersistedLength;
            return 2 * length;
        } else {
            throw new IllegalArgumentException("Unsupported text type: " + stringsStorageDetails);
        }
    }

    public static Object readObjectOfType(FileChannel channel, Class type) throws IOException {
        return readObjectOfType(channel, type.getName());
    }

    /**
     * Reads one boxed value of the named type, consuming as many bytes as determineSizeInBytes
     * reports for it.
     */
    public static Object readObjectOfType(FileChannel channel, String type) throws IOException {
        if (int.class.getName().equals(type) || Integer.class.getName().equals(type)) {
            return FileChannelHelper.readInt(channel);
        } else if (byte.class.getName().equals(type) || Byte.class.getName().equals(type)) {
            return FileChannelHelper.readByte(channel);
        } else if (long.class.getName().equals(type) || Long.class.getName().equals(type)) {
            return FileChannelHelper.readLong(channel);
        } else if (float.class.getName().equals(type) || Float.class.getName().equals(type)) {
            return FileChannelHelper.readFloat(channel);
        } else if (double.class.getName().equals(type) || Double.class.getName().equals(type)) {
            return FileChannelHelper.readDouble(channel);
        } else if (boolean.class.getName().equals(type) || Boolean.class.getName().equals(type)) {
            return FileChannelHelper.readByte(channel) == 1;
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }

    /**
     * Checks the separate-storage flag before the class, so such a column yields an Integer
     * whatever its class. A plain String always reads DEFAULT_STRING_LENGTH characters, while a
     * LongText reads its descriptor length and wraps the result.
     */
    public static Object readObjectOfTextType(final FileChannel channel, final StringsStorageDetails storageDetails) throws IOException {

        if (storageDetails.persistedSeparately) {
            return FileChannelHelper.readInt(channel);
        }
        if (String.class.equals(storageDetails.clazz)) {
            return FileChannelHelper.readString(channel, DEFAULT_STRING_LENGTH);
        } else if (storageDetails.clazz.getName().contains("LongText")) {
            final int dataTypeLength = storageDetails.stringPersistedLength == null ? DEFAULT_STRING_LENGTH : storageDetails.stringPersistedLength;
            return new LongText(FileChannelHelper.readString(channel, dataTypeLength));
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TEXT_TYPE_ERROR_MSG + storageDetails);
        }
    }

    /**
     * Reads dataColumnSize values of the named type into a new joda list, the reverse of
     * writeRowOfType; for 3 ints it consumes 12 bytes.
     */
    public static PrimitiveList readPrimitiveListOfType(FileChannel channel, String type, int dataColumnSize) throws IOException {
        if (int.class.getName().equals(type) || Integer.class.getName().equals(type)) {
            int[] rowData = FileChannelHelper.readIntArray(channel, dataColumnSize);
            return new ArrayIntList(rowData);
        } else if (byte.class.getName().equals(type) || Byte.class.getName().equals(type)) {
            byte[] rowData = FileChannelHelper.readByteArray(channel, dataColumnSize);
            return new ArrayByteList(rowData);
        } else if (long.class.getName().equals(type) || Long.class.getName().equals(type)) {
            long[] rowData = FileChannelHelper.readLongArray(channel, dataColumnSize);
            return new ArrayLongList(rowData);
        } else if (float.class.getName().equals(type) || Float.class.getName().equals(type)) {
            float[] rowData = FileChannelHelper.readFloatArray(channel, dataColumnSize);
            return new ArrayFloatList(rowData);
        } else if (double.class.getName().equals(type) || Double.class.getName().equals(type)) {
            double[] rowData = FileChannelHelper.readDoubleArray(channel, dataColumnSize);
            return new ArrayDoubleList(rowData);
        } else if (boolean.class.getName().equals(type) || Boolean.class.getName().equals(type)) {
            byte[] rowData = FileChannelHelper.readByteArray(channel, dataColumnSize);
            // Converts each stored byte, so a stored 1 reads as true and 0 or any other byte reads
            // as false.
            boolean[] booleans = new boolean[rowData.length];
            for (int i = 0; i < rowData.length; i++) {
                byte boolValue = rowData[i];
                booleans[i] = boolValue == 1;
            }
            return new ArrayBooleanList(booleans);
        } else {
            throw new IllegalArgumentException("Error reading primitive list from file. " + UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }

    /**
     * Unlike readObjectOfTextType, this checks the class first, so an unsupported class throws
     * even when the flag is set. A separately stored String or LongText column comes back as an
     * ArrayIntList of ints rather than text.
     */
    public static PrimitiveList readPrimitiveListOfTextType(final FileChannel channel, final StringsStorageDetails storageDetails, final int dataColumnSize) throws IOException {

        if (String.class.equals(storageDetails.clazz)) {
            if (storageDetails.persistedSeparately) {
                return new ArrayIntList(FileChannelHelper.readIntArray(channel, dataColumnSize));
            }
            ArrayObjectList result = new ArrayObjectList<String>(dataColumnSize);

            for (int i = 0; i < dataColumnSize; i++) {
                String value = FileChannelHelper.readString(channel, DEFAULT_STRING_LENGTH);
                result.add(value);
            }
            return result;
        } else if (storageDetails.clazz.getName().contains("LongText")) {
            if (storageDetails.persistedSeparately) {
                return new ArrayIntList(FileChannelHelper.readIntArray(channel, dataColumnSize));
            }
            ArrayObjectList result = new ArrayObjectList<LongText>(dataColumnSize);

            for (int i = 0; i < dataColumnSize; i++) {
                // The length is the same on every pass: the descriptor's length, or
                // DEFAULT_STRING_LENGTH when none is given.
                final int dataTypeLength = storageDetails.stringPersistedLength == null ? DEFAULT_STRING_LENGTH : storageDetails.stringPersistedLength;
                LongText value = new LongText(FileChannelHelper.readString(channel, dataTypeLength));
                result.add(value);
            }
            return result;
        } else {
            throw new IllegalArgumentException("Error reading primitive text list from file: " + storageDetails);
        }
    }

    /**
     * Substring test on the raw descriptor, so java.lang.String or LongText anywhere in it counts,
     * with or without a length suffix or flag; null returns false.
     */
    public static boolean isStringColumn(final String dataColumnClassDetails) {
        return dataColumnClassDetails != null && (dataColumnClassDetails.contains(String.class.getName()) || dataColumnClassDetails.contains("LongText"));
    }

    /**
     * Parsed form of a text-column descriptor; the length is null when the descriptor has none or
     * when the column is stored separately.
     */
    public static class StringsStorageDetails {
        public final Class clazz;
        public final Integer stringPersistedLength;
        public final boolean persistedSeparately;

        public StringsStorageDetails(final Class clazz, final Integer stringPersistedLength, final boolean persistedSeparately) {
            this.clazz = clazz;
            this.stringPersistedLength = stringPersistedLength;
            this.persistedSeparately = persistedSeparately;
        }

        /**
         * Returns absent for null or non-text descriptors. The part before _l: names the class
         * once the flag is stripped, and the part after it is the length, so java.lang.String_l:50
         * gives String, 50 and false. When the flag is present the length is never parsed and
         * stays null. An unknown class is rethrown unchecked, and a non-numeric length throws
         * NumberFormatException.
         */
        public static Optional<StringsStorageDetails> parseStringStorageDetails(final String stringStorageDetails) {

            final boolean bStringColumn = isStringColumn(stringStorageDetails);

            if (!bStringColumn) {
                return Optional.<StringsStorageDetails>absent();
            }
            try {
                final String[] classNameAndLengthArr = stringStorageDetails.split(DATA_LENGTH_CONCATENATOR);
                final boolean persistedSeparately = stringStorageDetails.contains(STRING_PERSIST_SEPARATELY_FLAG);
                final Integer stringPersistedLength = persistedSeparately || classNameAndLengthArr.length <= 1 ? null : Integer.valueOf(classNameAndLengthArr[1]);
                final Class classType = Class.forName(classNameAndLengthArr[0].replaceAll(STRING_PERSIST_SEPARATELY_FLAG, ""));
                return Optional.of(new StringsStorageDetails(classType, stringPersistedLength, persistedSeparately));
            } catch (ClassNotFoundException e) {
                throw Throwables.propagate(e);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("class", clazz).add("stringPersistedLength", stringPersistedLength).add("persistedSeparately", persistedSeparately).toString();
        }
    }

}
