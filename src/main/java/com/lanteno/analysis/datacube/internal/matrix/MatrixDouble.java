/*
 * Holds a dense grid of doubles as an array of row arrays for the Matrix<Double> contract, with
 * the same layout and reshaping behaviour as the byte variant. Narrowing happens at the edges:
 * setItem with a Number goes through doubleValue, and the integral getters cast the stored double
 * down.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayDoubleList;

public class MatrixDouble extends Matrix<Double> implements Serializable {
    private static final long serialVersionUID = 1L;
    protected double[][] matrix;


    public MatrixDouble(final int rowCount, final int columnCount) {
        super(rowCount, columnCount);
        matrix = new double[rowCount][columnCount];
    }

    public MatrixDouble(final double[][] matrix) {
        this.matrix = matrix;
    }

    /**
     * Rows come from ArrayUtils.toPrimitive, each keeping its source length. An empty outer array
     * fails on matrix[0], and a null cell throws NullPointerException.
     */
    public MatrixDouble(Double[][] matrix) {
        this.matrix = new double[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
        }
    }

    /**
     * Lays the values out as one column, n rows by 1, so {1.5, 2.0} gives rows [1.5] and [2.0].
     */
    public static MatrixDouble factoryRows(Double[] rows) {
        double[][] m = new double[rows.length][1];
        for (int i = 0; i < rows.length; i++) {
            m[i][0] = rows[i];
        }
        return new MatrixDouble(m);
    }

    public static MatrixDouble factoryRows(double[] rows) {
        double[][] m = new double[rows.length][1];
        for (int i = 0; i < rows.length; i++) {
            m[i][0] = rows[i];
        }
        return new MatrixDouble(m);
    }


    @Override
    public Double getItem(int row, int column) {
        return matrix[row][column];
    }

    @Override
    public void setItem(int row, int column, Double value) {
        matrix[row][column] = value;
    }

    @Override
    public void setItem(int row, int column, Number value) {
        matrix[row][column] = value.doubleValue();
    }

    @Override
    public PrimitiveList<Double> getRowSlice(int row) {
        return new ArrayDoubleList(matrix[row]);
    }

    @Override
    public PrimitiveList<Double> getColumnSlice(int column) {
        int rowCount = getRowCount();
        final ArrayDoubleList array = new ArrayDoubleList(rowCount);
        for (int row = 0; row < rowCount; row++) {
            array.add(matrix[row][column]);
        }
        return array;
    }

    @Override
    public void setRowSliceAt(int row, PrimitiveList<Double> slice) {
        // Requires an ArrayDoubleList; any other PrimitiveList throws ClassCastException.
        matrix[row] = ((ArrayDoubleList) slice).getDoubleArray();
    }

    /**
     * The slice must have at least getRowCount() elements; any beyond that are ignored.
     */
    @Override
    public void setColumnSliceAt(int column, PrimitiveList<Double> slice) {
        int rowCount = getRowCount();
        for (int row = 0; row < rowCount; row++) {
            matrix[row][column] = slice.get(row);
        }
    }

    /**
     * Takes the width from row 0, so it adds nothing when there are no rows; otherwise existing
     * rows are kept and count zero-filled rows are appended after them.
     */
    @Override
    public void addEmptyRows(int count) {
        int rows = matrix.length;
        if (rows>0){
            int cols = matrix[0].length;
            int newSize = rows+count;
            double[][] newMatrix = new double[newSize][];
            for (int i=0; i<rows; i++){
                newMatrix[i] = matrix[i];
            }
            for (int i=0; i<count; i++){
                newMatrix[rows+i] = new double[cols];
            }
            matrix=newMatrix;
        }
    }

    @Override
    public Class getType() {
        return Double.class;
    }

    @Override
    public Class getPrimitiveType() {
        return Double.TYPE;
    }

    /**
     * Returns the live storage, so writes through it change this matrix until a reshaping call
     * replaces the outer array.
     */
    public double[][] getPrimitiveMatrix() {
        return matrix;
    }

    public double[] getPrimitiveRowSlice(int row) {
        return matrix[row];
    }

    public double[] getPrimitiveColumnSlice(int column) {
        int rowCount = getRowCount();
        double[] result = new double[rowCount];
        for (int row = 0; row < rowCount; row++) {
            result[row] = matrix[row][column];
        }
        return result;
    }



    /**
     * Fills a new colCount by rowCount array with newMatrix[j][i] = matrix[i][j]; a matrix with no
     * rows is left unchanged.
     */
    @Override
    public void transpose() {
        int rowCount = matrix.length;
        if (rowCount>0) {
            int colCount = matrix[0].length;
            double[][] newMatrix = new double[colCount][rowCount];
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
     * Builds a new outer array in which row i is old row premutations[i]. Repeated indices leave
     * two positions sharing one row array, and an out-of-range index throws before matrix is
     * reassigned.
     */
    @Override
    public void premuteRows(int[] premutations) throws IllegalArgumentException{
        if (premutations.length != getRowCount()) {
            throw new IllegalArgumentException("Premutation vector length "+premutations.length+" != row count "+getRowCount());
        }
        double[][] newMatrix = new double[matrix.length][];
        for (int i=0; i<getRowCount(); i++){
            newMatrix[i] = matrix[premutations[i]];
        }
        this.matrix = newMatrix;
    }

    /**
     * Arrays.deepEquals compares doubles by their bit patterns, so NaN equals NaN while 0.0 and
     * -0.0 differ; hashCode follows the same rule.
     */
    @Override
    public boolean equals(Object o) {

        if (this == o) return true;
        if (!(o instanceof MatrixDouble)) return false;

        MatrixDouble that = (MatrixDouble) o;

        return Arrays.deepEquals(matrix, that.matrix);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    @Override
    public float getFloat(int row, int col) {
        return (float) matrix[row][col];
    }

    @Override
    public double getDouble(int row, int col) {
        return matrix[row][col];
    }

    /**
     * Casts truncate toward zero, so 2.9 reads as 2 and -2.9 as -2, and NaN becomes 0.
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

    /**
     * Narrowing to byte goes through int first, so 300.7 becomes 300 and then 44.
     */
    @Override
    public byte getByte(int row, int col) {
        return (byte) matrix[row][col];
    }


}
