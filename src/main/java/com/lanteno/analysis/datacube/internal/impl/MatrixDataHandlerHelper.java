/*
 * Converts stored matrix bytes into in-memory Matrix rows and maps grid IDs to row or column
 * positions. Each row reader takes a FileChannel, a ByteBuffer or a byte array and picks a
 * decoding from the element class. It builds an array of colCount values and passes it to one of
 * the setRow overloads, which wrap it in a joda primitive list for Matrix.setRowSliceAt.
 * getRowSizeByType and calculateSizeOfSkippedMatricesRows give byte lengths that let callers find
 * a row or sheet before decoding it. readObjectOfType decodes single scalar values, and the two
 * grid lookups turn ID lists into indexes, either directly or by binary search.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.common.io.FileChannelHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.DoubleBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;
import org.joda.primitives.list.impl.ArrayByteList;
import org.joda.primitives.list.impl.ArrayDoubleList;
import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayLongList;
import org.joda.primitives.list.impl.ArrayStringList;

public class MatrixDataHandlerHelper {

    /**
     * Prefix of every unsupported-type exception message; the class or class name that was
     * rejected is appended to it.
     */
    private final static String UNSUPPORTED_TYPE_ERROR_MSG = "Unsupported type: ";

    /**
     * Adds the per-value byte size of each sheet that comes before currentSheet in the set's
     * insertion order, then multiplies by colCount; e.g. two earlier sheets of 4 and 8 bytes per
     * value with colCount 10 give (4 + 8) * 10 = 120.
     */
    public static int calculateSizeOfSkippedMatricesRows(DataCubeMetaDataHandler.MatrixSheetInfo currentSheet,
                                                         LinkedHashSet<DataCubeMetaDataHandler.MatrixSheetInfo> sheetInfo,
                                                         int colCount) {
        int sizeOfSkippedTypes = 0;
        // A LinkedHashSet has no indexOf, so it is copied into a list; iteration keeps insertion
        // order, so the index reflects that order.
        List<DataCubeMetaDataHandler.MatrixSheetInfo> sheetList = new ArrayList<DataCubeMetaDataHandler.MatrixSheetInfo>(sheetInfo);
        int currentSheetIndex = sheetList.indexOf(currentSheet);
        // currentSheet must be in sheetInfo, matched by equals, or there is no defined set of
        // preceding sheets to skip.
        if (currentSheetIndex == -1) {
            throw new IllegalStateException("Wrong sheet passed: " + currentSheet.sheetName);
        }

        for (int i = 0; i < currentSheetIndex; i++) {
            DataCubeMetaDataHandler.MatrixSheetInfo sheetToSkip = sheetList.get(i);

            sizeOfSkippedTypes += ArrayPersistenceUtils.determineSizeInBytes(sheetToSkip.sheetDataType);
        }
        // The multiplication comes last because each skipped sheet contributes one value per
        // column.
        return sizeOfSkippedTypes * colCount;
    }


    /**
     * Reads one row of colCount values from the channel's current position and stores it as row
     * rowIndex; primitive and boxed classes are both accepted, and any other type, long included,
     * throws IllegalArgumentException.
     */
    public static void appendWithRowOfType(FileChannel channel, Matrix matrix, Class type, int colCount, int rowIndex) throws IOException {
        if (int.class.equals(type) || Integer.class.equals(type)) {
            int[] rowData = FileChannelHelper.readIntArray(channel, colCount);
            setRow(matrix, rowIndex, rowData);
        } else if (byte.class.equals(type) || Byte.class.equals(type)) {
            byte[] rowData = FileChannelHelper.readByteArray(channel, colCount);
            setRow(matrix, rowIndex, rowData);
        } else if (float.class.equals(type) || Float.class.equals(type)) {
            float[] rowData = FileChannelHelper.readFloatArray(channel, colCount);
            setRow(matrix, rowIndex, rowData);
        } else if (double.class.equals(type) || Double.class.equals(type)) {
            double[] rowData = FileChannelHelper.readDoubleArray(channel, colCount);
            setRow(matrix, rowIndex, rowData);
        } else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            // Booleans are stored as one byte each.
            byte[] rowData = FileChannelHelper.readByteArray(channel, colCount);
            boolean[] booleans = new boolean[rowData.length];
            for (int i = 0; i < rowData.length; i++) {
                byte boolValue = rowData[i];
                // Only byte value 1 becomes true; 0 and any other value, e.g. 2, become false.
                booleans[i] = boolValue == 1;
            }
            setRow(matrix, rowIndex, booleans);
        } else if (String.class.equals(type)) {
            // Each String column is read as a fixed-length block of DEFAULT_STRING_LENGTH chars.
            String[] rowData = FileChannelHelper.readStringArray(channel, colCount, ArrayPersistenceUtils.DEFAULT_STRING_LENGTH);
            setRow(matrix, rowIndex, rowData);
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }


    /**
     * Decodes one row starting at data's position and leaves data just past it, so repeated calls
     * walk consecutive rows; if fewer bytes remain than getRowSizeByType reports, the view read
     * throws BufferUnderflowException.
     */
    public static void appendWithRowOfType(ByteBuffer data, Matrix matrix, Class type, int colCount, int rowIndex) throws IOException {
        if (int.class.equals(type) || Integer.class.equals(type)) {
            int[] rowData = new int[colCount];
            // The int view starts at data's current position and inherits its byte order, but
            // keeps its own position counted in ints.
            IntBuffer intBuffer = data.asIntBuffer();
            intBuffer.get(rowData);
            // Reading through a view does not move data, so data is advanced by ints read times 4;
            // e.g. colCount 5 moves it 20 bytes, and without this the next call would reread the
            // same bytes.
            data.position(data.position() + intBuffer.position() * 4);
            setRow(matrix, rowIndex, rowData);
        } else if (byte.class.equals(type) || Byte.class.equals(type)) {
            byte[] rowData = new byte[colCount];
            // A direct bulk get on data advances it by colCount bytes by itself, so no manual
            // repositioning is needed.
            data.get(rowData);
            setRow(matrix, rowIndex, rowData);
        } else if (float.class.equals(type) || Float.class.equals(type)) {
            float[] rowData = new float[colCount];
            FloatBuffer floatBuffer = data.asFloatBuffer();
            floatBuffer.get(rowData);
            data.position(data.position() + floatBuffer.position() * 4);
            setRow(matrix, rowIndex, rowData);
        } else if (double.class.equals(type) || Double.class.equals(type)) {
            double[] rowData = new double[colCount];
            DoubleBuffer doubleBuffer = data.asDoubleBuffer();
            doubleBuffer.get(rowData);
            // Doubles take 8 bytes each, so the view's position is scaled by 8.
            data.position(data.position() + doubleBuffer.position() * 8);
            setRow(matrix, rowIndex, rowData);
        } else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            byte[] rowData = new byte[colCount];
            // A duplicate shares the content but not the position; it starts at data's position,
            // so data is moved to where the duplicate stopped.
            ByteBuffer byteBuffer = data.asReadOnlyBuffer();
            byteBuffer.get(rowData);
            boolean[] booleans = new boolean[rowData.length];
            for (int i = 0; i < rowData.length; i++) {
                byte boolValue = rowData[i];
                booleans[i] = (boolValue == 1);
            }
            // The read-only buffer shares index numbering with data, so its absolute position can
            // be copied back to data unchanged.
            data.position(byteBuffer.position());
            setRow(matrix, rowIndex, booleans);
        } else if (String.class.equals(type)) {
            String[] strings = new String[colCount];
            // each string is stored as a fixed block of 100 chars
            CharBuffer charBuffer = data.asCharBuffer();
            for (int currentStringIndex = 0; currentStringIndex < colCount; currentStringIndex++) {
                char[] charArray = new char[ArrayPersistenceUtils.DEFAULT_STRING_LENGTH];
                // Each block is read in full, and trim then strips leading and trailing padding
                // chars at or below space, including '\0'.
                charBuffer.get(charArray, 0, ArrayPersistenceUtils.DEFAULT_STRING_LENGTH);
                String rawString = new String(charArray);
                strings[currentStringIndex] = rawString.trim();
            }
            // The char view counted chars, so data moves 2 bytes per char for colCount blocks of
            // DEFAULT_STRING_LENGTH chars.
            data.position(data.position() + 2 * colCount * ArrayPersistenceUtils.DEFAULT_STRING_LENGTH);
            setRow(matrix, rowIndex, strings);
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }


    /**
     * Wraps the array at offset 0, so the row must begin at the first byte; the caller gets no
     * position back for reading further rows.
     */
    public static void appendWithRowOfType(byte[] data, Matrix matrix, Class type, int colCount, int rowIndex) throws IOException {
        appendWithRowOfType(ByteBuffer.wrap(data), matrix, type, colCount, rowIndex);
    }


    /**
     * Byte length of one row of the given type; String gives 200 bytes per column, as
     * appendWithRowOfType consumes for a String row.
     */
    public static int getRowSizeByType(Class type, int colCount) throws IOException {
        if (int.class.equals(type) || Integer.class.equals(type)) {
            return 4 * colCount;
        } else if (byte.class.equals(type) || Byte.class.equals(type)) {
            return 1 * colCount;
        } else if (float.class.equals(type) || Float.class.equals(type)) {
            return 4 * colCount;
        } else if (double.class.equals(type) || Double.class.equals(type)) {
            return 8 * colCount;
        } else if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            return 1 * colCount;
        } else if (String.class.equals(type)) {
            return 2 * ArrayPersistenceUtils.DEFAULT_STRING_LENGTH * colCount;
        } else {
            // long has no row width here, although readObjectOfType accepts it.
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + type);
        }
    }


    /**
     * Decodes one scalar from the start of data in big-endian order, the default for a wrapped
     * buffer; className must be in Class.getName form, e.g. "int" or "java.lang.Integer", and
     * String is rejected.
     */
    public static Object readObjectOfType(byte[] data, String className) throws IOException {
        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            return ByteBuffer.wrap(data).getInt();
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            return ByteBuffer.wrap(data).get();
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            return ByteBuffer.wrap(data).getLong();
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            return ByteBuffer.wrap(data).getFloat();
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            return ByteBuffer.wrap(data).getDouble();
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            // As with rows, only byte value 1 is read as true.
            return ByteBuffer.wrap(data).get() == 1;
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + className);
        }
    }

    /**
     * Decodes at data's current position using data's byte order, advancing it by the value width:
     * 1 for byte and boolean, 4 for int and float, 8 for long and double.
     */
    public static Object readObjectOfType(ByteBuffer data, String className) throws IOException {
        if (int.class.getName().equals(className) || Integer.class.getName().equals(className)) {
            return data.getInt();
        } else if (byte.class.getName().equals(className) || Byte.class.getName().equals(className)) {
            return data.get();
        } else if (long.class.getName().equals(className) || Long.class.getName().equals(className)) {
            return data.getLong();
        } else if (float.class.getName().equals(className) || Float.class.getName().equals(className)) {
            return data.getFloat();
        } else if (double.class.getName().equals(className) || Double.class.getName().equals(className)) {
            return data.getDouble();
        } else if (boolean.class.getName().equals(className) || Boolean.class.getName().equals(className)) {
            return data.get() == 1;
        } else {
            throw new IllegalArgumentException(UNSUPPORTED_TYPE_ERROR_MSG + className);
        }
    }


    /**
     * Delegates by getName, so int.class and Integer.class both reach the same branch.
     */
    public static Object readObjectOfType(byte[] data, Class type) throws IOException {
        return readObjectOfType(data, type.getName());
    }


    public static Object readObjectOfType(ByteBuffer data, Class type) throws IOException {
        return readObjectOfType(data, type.getName());
    }


    /**
     * Each setRow overload wraps the array in the matching joda list and replaces the row at
     * rowIndex through Matrix.setRowSliceAt.
     */
    public static void setRow(Matrix matrix, int rowIndex, String[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayStringList(rowData));
    }


    public static void setRow(Matrix matrix, int rowIndex, boolean[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayBooleanList(rowData));
    }


    public static void setRow(Matrix matrix, int rowIndex, double[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayDoubleList(rowData));
    }


    public static void setRow(Matrix matrix, int rowIndex, float[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayFloatList(rowData));
    }


    public static void setRow(Matrix matrix, int rowIndex, byte[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayByteList(rowData));
    }


    public static void setRow(Matrix matrix, int rowIndex, int[] rowData) {
        matrix.setRowSliceAt(rowIndex, new ArrayIntList(rowData));
    }


    /**
     * Appends to targetIndexesToFill the grid position of each ID in idsToFind, in order; an empty
     * grid adds nothing and throws for no ID.
     */
    public static void fillIndexesByGridIds(List<Long> grid, List<Long> idsToFind, List<Integer> targetIndexesToFill, String gridType) {
        if (grid.size() > 0) {
            Long lastGridValue = grid.get(grid.size() - 1);
            // The grid counts as identity when it starts at 0 and ends at size - 1, so each ID is
            // its own index, e.g. [0,1,2,3] maps ID 2 to 2 and rejects 5 or -1; only the two ends
            // are checked, so this relies on an ascending grid without gaps.
            boolean gridIncremental = lastGridValue == grid.size() - 1 && grid.get(0) == 0;
            if (gridIncremental) {
                for (Long rowId : idsToFind) {
                    if (rowId > lastGridValue || rowId < 0) {
                        throw new IllegalArgumentException("Cannot find " + gridType + " with ID: " + rowId);
                    }
                    targetIndexesToFill.add(rowId.intValue());
                }
            } else {
                // Otherwise binarySearch needs the grid sorted ascending; e.g. [10,20,30] gives ID
                // 20 index 1, while 25 gets a negative result and an exception.
                long[] rowGridPrimitive = ArrayUtils.toPrimitive(grid.toArray(new Long[grid.size()]));
                for (Long rowId : idsToFind) {
                    int rowIndex = Arrays.binarySearch(rowGridPrimitive, rowId.longValue());
                    if (rowIndex < 0) {
                        throw new IllegalArgumentException("Cannot find " + gridType + " with ID: " + rowId);
                    }
                    targetIndexesToFill.add(rowIndex);
                }
            }
        }
    }


    /**
     * Same lookup as fillIndexesByGridIds but returns a new list presized to idsToFind, filled in
     * that collection's iteration order; an empty grid gives an empty list.
     */
    public static List<Integer> findIndexesByGridIds(PrimitiveList<Long> grid, Collection<Long> idsToFind, String gridType) {
        List<Integer> targetIndexesToFill = new ArrayList<Integer>(idsToFind.size());
        if (grid.size() > 0) {
            Long lastGridValue = grid.get(grid.size() - 1);
            boolean gridIncremental = lastGridValue == grid.size() - 1 && grid.get(0) == 0;
            if (gridIncremental) {
                for (Long rowId : idsToFind) {
                    if (rowId > lastGridValue || rowId < 0) {
                        throw new IllegalArgumentException("Cannot find " + gridType + " with ID: " + rowId);
                    }
                    targetIndexesToFill.add(rowId.intValue());
                }
            } else {
                // The grid must be an ArrayLongList here; any other PrimitiveList implementation
                // causes a ClassCastException.
                long[] gridPrimitive = ((ArrayLongList) grid).getLongArray();
                for (Long rowId : idsToFind) {
                    int rowIndex = Arrays.binarySearch(gridPrimitive, rowId.longValue());
                    if (rowIndex < 0) {
                        throw new IllegalArgumentException("Cannot find " + gridType + " with ID: " + rowId);
                    }
                    targetIndexesToFill.add(rowIndex);

                }
            }
        }
        return targetIndexesToFill;
    }


    /**
     * Chunk number of a row by integer division, e.g. row 2500 with chunkSize 1000 gives 2; a
     * chunkSize of 0 throws ArithmeticException.
     */
    public static int determineIndex(int currentRow, int chunkSize) {
        return currentRow / chunkSize;
    }
}
