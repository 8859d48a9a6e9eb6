/*
 * Stores a dense grid of floats as an array of row arrays for the Matrix<Float> contract. Cell
 * writes change rows in place, while transpose, addEmptyRows and premuteRows swap in a new outer
 * array. Counts are read from that array each time, with the width taken from row 0.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayFloatList;

public class MatrixFloat extends Matrix<Float> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected float[][] matrix;


    public MatrixFloat(final int rowCount, final int columnCount) {
        super(rowCount, columnCount);
        matrix = new float[rowCount][columnCount];
    }

    /**
     * Stores the given array without copying it, so the caller and this matrix share cells.
     */
    public MatrixFloat(final float[][] matrix) {
        this.matrix = matrix;
    }

    /**
     * Each preallocated row is replaced by the unboxed source row, so rows keep their own lengths;
     * a null cell throws NullPointerException.
     */
    public MatrixFloat(Float[][] matrix) {
        this.matrix = new float[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
        }
    }

    @Override
    public Float getItem(int row, int column) {
        return matrix[row][column];
    }

    @Override
    public void setItem(int row, int column, Float value) {
        matrix[row][column] = value;
    }


    @Override
    public void setItem(int row, int column, Number value) {
        matrix[row][column] = value.floatValue();
    }

    /**
     * Overload for primitive floats that writes without boxing.
     */
    public void setItem(int row, int column, float value) {
        matrix[row][column] = value;
    }

    @Override
    public PrimitiveList<Float> getRowSlice(int row) {
        return new ArrayFloatList(matrix[row]);
    }

    @Override
    public PrimitiveList<Float> getColumnSlice(int column) {
        int rowCount = getRowCount();
        final ArrayFloatList array = new ArrayFloatList(rowCount);
        for (int row = 0; row < rowCount; row++) {
            array.add(matrix[row][column]);
        }
        return array;
    }

    /**
     * Only an ArrayFloatList is accepted; other lists throw ClassCastException.
     */
    @Override
    public void setRowSliceAt(int row, PrimitiveList<Float> slice) {
        matrix[row] = ((ArrayFloatList) slice).getFloatArray();
    }

    @Override
    public void setColumnSliceAt(int column, PrimitiveList<Float> slice) {
        int rowCount = getRowCount();
        for (int row = 0; row < rowCount; row++) {
            matrix[row][column] = slice.get(row);
        }
    }

    /**
     * Does nothing on a matrix with no rows, since the width of new rows comes from row 0;
     * otherwise it appends count zero-filled rows after the existing ones.
     */
    @Override
    public void addEmptyRows(int count) {
        int rows = matrix.length;
        if (rows>0){
            int cols = matrix[0].length;
            int newSize = rows+count;
            float[][] newMatrix = new float[newSize][];
            for (int i=0; i<rows; i++){
                newMatrix[i] = matrix[i];
            }
            for (int i=0; i<count; i++){
                newMatrix[rows+i] = new float[cols];
            }
            matrix=newMatrix;
        }
    }

    @Override
    public Class getType() {
        return Float.class;
    }

    @Override
    public Class getPrimitiveType() {
        return Float.TYPE;
    }

    public float[][] getPrimitiveMatrix() {
        return matrix;
    }

    public float[] getPrimitiveRowSlice(int row) {
        return matrix[row];
    }

    /**
     * Copies the column into a new array, unlike getPrimitiveRowSlice, which returns the stored
     * row.
     */
    public float[] getPrimitiveColumnSlice(int column) {
        int rowCount = getRowCount();
        float[] result = new float[rowCount];
        for (int row = 0; row < rowCount; row++) {
            result[row] = matrix[row][column];
        }
        return result;
    }


    /**
     * A 2 by 3 matrix becomes 3 by 2, with cell (i,j) moved to (j,i) in a freshly allocated array.
     */
    @Override
    public void transpose() {
        int rowCount = matrix.length;
        if (rowCount>0) {
            int colCount = matrix[0].length;
            float[][] newMatrix = new float[colCount][rowCount];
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
     * Row i becomes old row premutations[i]. A repeated index makes two rows share one array, and
     * an out-of-range index throws before matrix is reassigned.
     */
    @Override
    public void premuteRows(int[] premutations) throws IllegalArgumentException{
        if (premutations.length != matrix.length) {
            throw new IllegalArgumentException("Premutation vector length "+premutations.length+" != row count "+getRowCount());
        }
        float[][] newMatrix = new float[matrix.length][];
        for (int i=0; i<getRowCount(); i++){
            newMatrix[i] = matrix[premutations[i]];
        }
        this.matrix = newMatrix;
    }

    /**
     * Floats compare by bit pattern in Arrays.deepEquals, so NaN equals NaN while 0.0f and -0.0f
     * differ.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof MatrixFloat)) return false;

        MatrixFloat that = (MatrixFloat) o;

        return Arrays.deepEquals(matrix, that.matrix);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    @Override
    public float getFloat(int row, int col) {
        return matrix[row][col];
    }

    @Override
    public double getDouble(int row, int col) {
        return matrix[row][col];
    }

    /**
     * Casts truncate toward zero, so 2.9f reads as 2; getShort and getByte then keep only the low
     * bits of that integer.
     */
    @Override
    public int getInt(int row, int col) {
        return (int) matrix[row][col];
    }

    @Override
    public long getLong(int row, int col) {
        return (long) matrix[row][col];
    }

    @Override
    public short getShort(int row, int col) {
        return (short) matrix[row][col];
    }

    @Override
    public byte getByte(int row, int col) {
        return (byte) matrix[row][col];
    }


}
