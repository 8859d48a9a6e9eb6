/*
 * Stores a dense grid of bytes as an array of row arrays behind the Matrix<Byte> contract, with
 * boxed, primitive and list-based access to cells, rows and columns. All methods work on the
 * single matrix field: the row count is its outer length and the column count is the length of row
 * 0. Adding rows, transposing and permuting build a new outer array and swap it in, while cell
 * writes change the current rows in place.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayByteList;

public class MatrixByte extends Matrix<Byte> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected byte[][] matrix;


    public MatrixByte(final int rowCount, final int columnCount) {
        super(rowCount, columnCount);
        matrix = new byte[rowCount][columnCount];
    }

    /**
     * Keeps the caller's array itself as storage, so writes through either reference are shared.
     */
    public MatrixByte(final byte[][] matrix) {
        this.matrix = matrix;
    }

    /**
     * Each preallocated row is replaced by the result of ArrayUtils.toPrimitive, so rows take
     * their source lengths. An empty outer array fails on matrix[0], and a null cell throws
     * NullPointerException.
     */
    public MatrixByte(Byte[][] matrix) {
        this.matrix = new byte[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
        }
    }

    public static MatrixByte factoryRows(Byte[] rows) {
        byte[][] m = new byte[rows.length][1];
        for (int i = 0; i < rows.length; i++) {
            m[i][0] = rows[i];
        }
        return new MatrixByte(m);
    }

    public static MatrixByte factoryRows(byte[] rows) {
        byte[][] m = new byte[rows.length][1];
        for (int i = 0; i < rows.length; i++) {
            m[i][0] = rows[i];
        }
        return new MatrixByte(m);
    }

    @Override
    public Byte getItem(int row, int column) {
        return matrix[row][column];
    }

    @Override
    public void setItem(int row, int column, Byte value) {
        matrix[row][column] = value;
    }


    /**
     * byteValue keeps the low 8 bits of integral values, so an Integer of 300 is stored as 44.
     */
    @Override
    public void setItem(int row, int column, Number value) {
        matrix[row][column] = value.byteValue();
    }

    @Override
    public PrimitiveList<Byte> getRowSlice(int row) {
        return new ArrayByteList(matrix[row]);
    }

    @Override
    public PrimitiveList<Byte> getColumnSlice(int column) {
        int rowCount = getRowCount();
        final ArrayByteList array = new ArrayByteList(rowCount);
        for (int row = 0; row < rowCount; row++) {
            array.add(matrix[row][column]);
        }
        return array;
    }

    /**
     * Accepts only an ArrayByteList, and other lists throw ClassCastException; the new row's
     * length is not checked against the column count.
     */
    @Override
    public void setRowSliceAt(int row, PrimitiveList<Byte> slice) {
        matrix[row] = ((ArrayByteList) slice).getByteArray();
    }

    @Override
    public void setColumnSliceAt(int column, PrimitiveList<Byte> slice) {
        int rowCount = getRowCount();
        for (int row = 0; row < rowCount; row++) {
            matrix[row][column] = slice.get(row);
        }
    }

    /**
     * Width comes from row 0, so a matrix with no rows gets nothing added. Existing row arrays are
     * reused and the new rows are zero-filled, so 2 by 3 with count 2 becomes 4 by 3; a negative
     * count throws.
     */
    @Override
    public void addEmptyRows(int count) {
        int rows = matrix.length;
        if (rows>0){
            int cols = matrix[0].length;
            int newSize = rows+count;
            byte[][] newMatrix = new byte[newSize][];
            for (int i=0; i<rows; i++){
                newMatrix[i] = matrix[i];
            }
            for (int i=0; i<count; i++){
                newMatrix[rows+i] = new byte[cols];
            }
            matrix=newMatrix;
        }

    }

    @Override
    public Class getType() {
        return Byte.class;
    }

    @Override
    public Class getPrimitiveType() {
        return Byte.TYPE;
    }

    public byte[][] getPrimitiveMatrix() {
        return matrix;
    }

    public byte[] getPrimitiveRowSlice(int row) {
        return matrix[row];
    }

    public byte[] getPrimitiveColumnSlice(int column) {
        int rowCount = getRowCount();
        byte[] result = new byte[rowCount];
        for (int row = 0; row < rowCount; row++) {
            result[row] = matrix[row][column];
        }
        return result;
    }


    /**
     * Cell (i,j) moves to (j,i) in a new array, so 2 by 3 becomes 3 by 2 and a matrix with no rows
     * is left as is; arrays obtained earlier from getPrimitiveMatrix keep the old layout.
     */
    @Override
    public void transpose() {
        int rowCount = matrix.length;
        if (rowCount>0) {
            int colCount = matrix[0].length;
            byte[][] newMatrix = new byte[colCount][rowCount];
            for (int i=0; i<rowCount; i++)
                for (int j=0; j<colCount; j++) newMatrix[j][i] = matrix[i][j];
            matrix = newMatrix;
        }
    }

    @Override
    public int getRowCount() {
        return matrix.length;
    }

    @Override
    public int getColumnCount() {
        if (matrix.length>0){
            return matrix[0].length;
        } else return 0;
    }

    /**
     * New row i is old row premutations[i], so {2,0,1} on rows A,B,C gives C,A,B. Only the length
     * is checked: a repeated index makes two positions share one row array, and an out-of-range
     * index throws before the field is replaced, leaving the matrix unchanged.
     */
    @Override
    public void premuteRows(int[] premutations) throws IllegalArgumentException{
        if (premutations.length != getRowCount()) {
            throw new IllegalArgumentException("Premutation vector length "+premutations.length+" != row count "+getRowCount());
        }
        byte[][] newMatrix = new byte[matrix.length][];
        for (int i=0; i<getRowCount(); i++){
            newMatrix[i] = matrix[premutations[i]];
        }
        this.matrix = newMatrix;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof MatrixByte)) return false;

        MatrixByte that = (MatrixByte) o;

        return Arrays.deepEquals(matrix, that.matrix);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    /**
     * The numeric getters widen the byte and keep its sign, so a stored -1 reads as -1, not 255.
     */
    @Override
    public float getFloat(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public double getDouble(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public int getInt(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public long getLong(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public short getShort(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public byte getByte(int row, int col) {
        return matrix[row][col];
    }


}
