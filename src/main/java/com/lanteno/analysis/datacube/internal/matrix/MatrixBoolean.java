/*
 * Keeps a dense grid of primitive booleans as an array of row arrays and serves it through the
 * typed and numeric accessors of the abstract matrix. Whole-row operations (permuting, setting a
 * row slice, adding rows) move or share row arrays instead of copying cells. Because of this, the
 * array passed to the boolean[][] constructor or returned by getPrimitiveRowSlice stays linked to
 * this matrix. Numeric getters turn true into 1 and false into 0.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayBooleanList;

/**
 * An implementation of the boolean matrix
 */
public class MatrixBoolean extends Matrix<Boolean> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Rows are expected to have equal length; the column count is read from row 0 only, and a
     * matrix with no rows reports zero columns.
     */
    protected boolean[][] matrix;

    @SuppressWarnings("unused")
    public MatrixBoolean(final int i, final int j) {
        super(i, j);
        matrix = new boolean[i][j];
    }

    public MatrixBoolean(final boolean[][] matrix) {
        this.matrix = matrix;
    }

    public MatrixBoolean(final Boolean[][] matrix) {
        // The width is read from matrix[0], so an input with no rows throws; the preallocated
        // inner arrays are then replaced by converted rows, and a null element makes the
        // conversion throw.
        this.matrix = new boolean[matrix.length][matrix[0].length];
        for (int i = 0; i < matrix.length; i++) {
            this.matrix[i] = ArrayUtils.toPrimitive(matrix[i]);
        }
    }

    @Override
    public Boolean getItem(final int row, final int column) {
        return matrix[row][column];
    }

    @Override
    public void setItem(final int row, final int column, final Boolean obj) {
        // A null obj fails on unboxing with NullPointerException.
        matrix[row][column] = obj;
    }

    @Override
    public void setItem(final int row, final int column, final Number obj) {
        // Only an int part above zero counts as true: 2 gives true, while 0.7 (int part 0) and -1
        // give false.
        matrix[row][column] = obj.intValue() > 0;
    }

    @Override
    public PrimitiveList<Boolean> getRowSlice(final int row) {
        return new ArrayBooleanList(matrix[row]);
    }

    @Override
    public PrimitiveList<Boolean> getColumnSlice(final int column) {
        final int rowCount = getRowCount();
        final ArrayBooleanList array = new ArrayBooleanList(rowCount);
        for (int i = 0; i < rowCount; i++) {
            array.add(matrix[i][column]);
        }
        return array;
    }

    @Override
    public void setRowSliceAt(final int index, final PrimitiveList<Boolean> slice) {
        // The slice must be an ArrayBooleanList, or the cast throws ClassCastException; its length
        // is not checked against the column count.
        matrix[index] = ((ArrayBooleanList) slice).toBooleanArray();
    }

    @Override
    public void setColumnSliceAt(final int index, final PrimitiveList<Boolean> slice) {
        final int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            // The slice must hold at least getRowCount elements.
            matrix[i][index] = slice.get(i).booleanValue();
        }
    }

    @Override
    public void addEmptyRows(final int count) {
        final int rows = matrix.length;
        // With no rows the width cannot be read from row 0, so nothing is added; otherwise
        // existing rows are reused and each new row starts all false.
        if (rows > 0) {
            final int cols = matrix[0].length;
            final boolean[][] newMatrix = new boolean[rows + count][];
            for (int i = 0; i < rows; i++) {
                newMatrix[i] = matrix[i];
            }

            for (int i = 0; i < count; i++) {
                newMatrix[rows + i] = new boolean[cols];
            }

            matrix = newMatrix;
        }
    }

    @Override
    public Class getType() {
        return Boolean.class;
    }

    @Override
    public Class getPrimitiveType() {
        return boolean.class;
    }

    public boolean[][] getPrimitiveMatrix() {
        return matrix;
    }

    public boolean[] getPrimitiveRowSlice(final int row) {
        return matrix[row];
    }

    public boolean[] getPrimitiveColumnSlice(final int column) {
        final int rowCount = getRowCount();
        final boolean[] array = new boolean[rowCount];
        for (int i = 0; i < rowCount; i++) {
            array[i] = matrix[i][column];
        }
        return array;
    }

    @Override
    public void transpose() {
        final int rowCount = matrix.length;
        if (rowCount > 0) {
            final int colCount = matrix[0].length;
            // Swapping dimensions, for example a 2x3 matrix becomes 3x2 with transp[j][i] holding
            // the old matrix[i][j].
            final boolean[][] transp = new boolean[colCount][rowCount];

            for (int i = 0; i < rowCount; i++) {
                for (int j = 0; j < colCount; j++) {
                    transp[j][i] = matrix[i][j];
                }
            }
            matrix = transp;
        }
    }

    @Override
    public int getRowCount() {
        return matrix.length;
    }

    @Override
    public int getColumnCount() {
        if (matrix.length > 0) return matrix[0].length;
        else return 0;
    }

    @Override
    public void premuteRows(final int[] p) throws IllegalArgumentException {
        if (p.length != getRowCount()) throw new IllegalArgumentException(
                "Premutation vector length " + p.length + " != row count "
                        + getRowCount());
        // New row i takes old row p[i]; for p = {2,0,1} the old last row moves first. Repeated
        // indexes are not rejected and leave one row array in two places.
        final boolean[][] permutated = new boolean[matrix.length][];
        for (int i = 0; i < getRowCount(); i++) {
            permutated[i] = matrix[p[i]];
        }
        matrix = permutated;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MatrixBoolean)) return false;

        // Compares cell values, so separate matrices with the same shape and cells are equal;
        // hashCode uses the matching deep hash.
        return Arrays.deepEquals(matrix, ((MatrixBoolean) obj).matrix);
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    @Override
    public float getFloat(final int row, final int column) {
        return matrix[row][column] ? 1 : 0;
    }

    @Override
    public double getDouble(final int row, final int column) {
        return matrix[row][column] ? 1 : 0;
    }

    @Override
    public int getInt(final int row, final int column) {
        return matrix[row][column] ? 1 : 0;
    }

    @Override
    public long getLong(final int row, final int column) {
        return matrix[row][column] ? 1 : 0;
    }

    @Override
    public short getShort(final int row, final int column) {
        return matrix[row][column] ? (short) 1 : 0;
    }

    @Override
    public byte getByte(final int row, final int column) {
        return matrix[row][column] ? (byte) 1 : 0;
    }
}
