/*
 * Stores a dense grid of ints as an array of row arrays for the Matrix<Integer> contract, giving
 * boxed, primitive and list-based access to cells, rows and columns. The row count is the outer
 * length and the column count is the length of row 0. Reshaping methods replace the outer array,
 * while cell writes go into the current rows.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayIntList;

public class MatrixInt extends Matrix<Integer> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected int[][] matrix;


    public MatrixInt(final int rowCount, final int columnCount) {
        super(rowCount, columnCount);
        matrix = new int[rowCount][columnCount];
    }

    /**
     * The array is kept by reference, so later writes through it show up in this matrix.
     */
    public MatrixInt(final int[][] matrix) {
        this.matrix = matrix;
    }

    public MatrixInt(Integer[][] matrix) {
        this.matrix = new int[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
        }
    }

    @Override
    public Integer getItem(int row, int column) {
        return matrix[row][column];
    }

    @Override
    public void setItem(int row, int column, Integer value) {
        matrix[row][column] = value;
    }


    /**
     * intValue truncates fractions, so a Double of 2.9 is stored as 2.
     */
    @Override
    public void setItem(int row, int column, Number value) {
        matrix[row][column] = value.intValue();
    }


    @Override
    public PrimitiveList<Integer> getRowSlice(int row) {
        return new ArrayIntList(matrix[row]);
    }

    @Override
    public PrimitiveList<Integer> getColumnSlice(int column) {
        int rowCount = getRowCount();
        final ArrayIntList array = new ArrayIntList(rowCount);
        for (int row = 0; row < rowCount; row++) {
            array.add(matrix[row][column]);
        }
        return array;
    }

    /**
     * Casts the slice to ArrayIntList, so any other list type throws ClassCastException; the row
     * length is not checked.
     */
    @Override
    public void setRowSliceAt(int row, PrimitiveList<Integer> slice) {
        matrix[row] = ((ArrayIntList) slice).getIntArray();
    }

    /**
     * The slice needs at least getRowCount() elements; extra ones are ignored.
     */
    @Override
    public void setColumnSliceAt(int column, PrimitiveList<Integer> slice) {
        int rowCount = getRowCount();
        for (int row = 0; row < rowCount; row++) {
            matrix[row][column] = slice.get(row);
        }
    }

    /**
     * New rows take row 0's width and start at zero, so a matrix with no rows gets nothing added.
     * A negative count throws.
     */
    @Override
    public void addEmptyRows(int count) {
        int rows = matrix.length;
        if (rows>0){
            int cols = matrix[0].length;
            int newSize = rows+count;
            int[][] newMatrix = new int[newSize][];
            for (int i=0; i<rows; i++){
                newMatrix[i] = matrix[i];
            }
            for (int i=0; i<count; i++){
                newMatrix[rows+i] = new int[cols];
            }
            matrix=newMatrix;
        }
    }

    @Override
    public Class getType() {
        return Integer.class;
    }

    @Override
    public Class getPrimitiveType() {
        return Integer.TYPE;
    }

    public int[][] getPrimitiveMatrix() {
        return matrix;
    }

    public int[] getPrimitiveRowSlice(int row) {
        return matrix[row];
    }

    public int[] getPrimitiveColumnSlice(int column) {
        int rowCount = getRowCount();
        int[] result = new int[rowCount];
        for (int row = 0; row < rowCount; row++) {
            result[row] = matrix[row][column];
        }
        return result;
    }


    /**
     * Uses row 0's length as the column count and writes into a new array, so a 2 by 3 matrix
     * becomes 3 by 2; a matrix with no rows is unchanged.
     */
    @Override
    public void transpose() {
        int rowCount = matrix.length;
        if (rowCount>0) {
            int colCount = matrix[0].length;
            int[][] newMatrix = new int[colCount][rowCount];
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
     * Row i of the result is old row premutations[i], so {1,0} swaps two rows. Duplicated indices
     * leave rows sharing an array, and an out-of-range index throws while matrix is still
     * unchanged.
     */
    @Override
    public void premuteRows(int[] premutations) throws IllegalArgumentException{
        if (premutations.length != getRowCount()) {
            throw new IllegalArgumentException("Premutation vector length "+premutations.length+" != row count "+getRowCount());
        }
        int[][] newMatrix = new int[matrix.length][];
        for (int i=0; i<getRowCount(); i++){
            newMatrix[i] = matrix[premutations[i]];
        }
        this.matrix = newMatrix;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof MatrixInt)) return false;

        MatrixInt that = (MatrixInt) o;

        return Arrays.deepEquals(matrix, that.matrix);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    /**
     * Ints above 2^24 in magnitude may not fit a float exactly, so 16777217 reads as 16777216.0.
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
        return  matrix[row][col];
    }

    @Override
    public long getLong(int row, int col) {
        return  matrix[row][col];
    }

    /**
     * Narrowing keeps the low bits, so 70000 reads as 4464 from getShort and 300 reads as 44 from
     * getByte.
     */
    @Override
    public short getShort(int row, int col) {
        return (short) matrix[row][col];
    }

    @Override
    public byte getByte(int row, int col) {
        return (byte) matrix[row][col];
    }


}
