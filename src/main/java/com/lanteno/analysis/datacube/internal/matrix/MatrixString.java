/*
 * Stores a dense grid of strings as an array of row arrays: the outer array's length is the row
 * count and the first row's length is the column count. Cells, whole rows and whole columns can be
 * read and written, and rows can be appended, reordered or transposed by swapping in a new outer
 * array. Numeric getters parse the stored text on every call, and the Number setter stores the
 * value's string form.
 */
package com.lanteno.analysis.datacube.internal.matrix;

import java.io.Serializable;
import java.util.Arrays;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayStringList;

/**
 * Implements matrix of Strings.
 */
@SuppressWarnings( "unchecked" )
public class MatrixString extends Matrix<String> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Indexed [row][column]. getPrimitiveMatrix and getPrimitiveRowSlice hand out these arrays
     * directly, so edits made through them change this matrix.
     */
    protected String[][] matrix;

    public MatrixString(int rowCount, int columnCount) {
        super(rowCount, columnCount);
        matrix = new String[rowCount][columnCount];
    }

    public MatrixString(String[][] matrix) {
        this.matrix = matrix;
    }

    public String getItem(int row, int column) {
        return matrix[row][column];
    }

    public void setItem(int row, int column, String value) {
        matrix[row][column] = value;
    }

    public PrimitiveList<String> getRowSlice(int row) {
        // The row is cloned first, so changes to the returned list do not reach the matrix.
        return new ArrayStringList(matrix[row].clone());
    }

    public PrimitiveList<String> getColumnSlice(int column) {
        int rowCount = getRowCount();
        ArrayStringList array = new ArrayStringList(rowCount);
        for (int row = 0; row < rowCount; ++row) {
            array.add(matrix[row][column]);
        }
        return array;
    }

    @Override
    public void setRowSliceAt(int row, PrimitiveList<String> slice) {
        // Replaces the whole row array. Because of the cast, the slice must be an ArrayStringList
        // or a ClassCastException is thrown.
        matrix[row] = ((ArrayStringList) slice).toArray();
    }

    @Override
    public void setColumnSliceAt(int column, PrimitiveList<String> slice) {
        int rowCount = getRowCount();
        // Reads one entry per existing row, so the slice must hold at least getRowCount() values.
        for (int row = 0; row < rowCount; ++row)
            matrix[row][column] = slice.get(row);
    }

    public void addEmptyRows(int count) {
        int rows = matrix.length;
        // An empty matrix has no row to take the column count from, so no rows are added.
        if (rows > 0) {
            /* this matrix is not empty */
            int cols = matrix[0].length;

            int newSize = rows + count;
            String[][] newMatrix = new String[newSize][];

            for (int i = 0; i < rows; ++i)
                newMatrix[i] = matrix[i];

            for (int i = 0; i < count; ++i)
                newMatrix[rows + i] = new String[cols];

            matrix = newMatrix;
        }
    }

    public Class getType() {
        return String.class;
    }

    @Override
    public Class getPrimitiveType() {
        return String.class;
    }

    public String[][] getPrimitiveMatrix() {
        return matrix;
    }

    public String[] getPrimitiveRowSlice(int row) {
        return matrix[row];
    }

    public String[] getPrimitiveColumnSlice(int column) {
        int rowCount = getRowCount();
        String[] result = new String[rowCount];
        for (int row = 0; row < rowCount; ++row)
            result[row] = matrix[row][column];
        return result;
    }

    public void transpose() {
        int rowCount = matrix.length;
        if (rowCount > 0) {
            int colCount = matrix[0].length;
            // Cell [i][j] moves to [j][i]. For example, a 2x3 grid becomes 3x2, and old cell
            // [1][2] lands at [2][1].
            String[][] newMatrix = new String[colCount][rowCount];

            for (int i = 0; i < rowCount; ++i)
                for (int j = 0; j < colCount; ++j)
                    newMatrix[j][i] = matrix[i][j];
            matrix = newMatrix;
        }
    }

    public int getRowCount() {
        return matrix.length;
    }

    public int getColumnCount() {
        if (matrix.length > 0)
            return matrix[0].length;
        else
            return 0;
    }

    @Override
    public void premuteRows(int[] premutations) throws IllegalArgumentException {
        if (premutations.length != getRowCount())
            throw new IllegalArgumentException("Premutation vector length " + premutations.length +
                    " != row count " + getRowCount());

        String[][] newMatrix = new String[matrix.length][];

        // Row i of the result is old row premutations[i], so [2,0,1] puts old row 2 first. Row
        // arrays are moved rather than copied, so a repeated index leaves two rows sharing one
        // array.
        for (int i = 0; i < getRowCount(); ++i)
            newMatrix[i] = matrix[premutations[i]];

        matrix = newMatrix;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MatrixString)) return false;
        // Compares cell contents element by element, nulls included, which keeps equals consistent
        // with deepHashCode in hashCode.
        return Arrays.deepEquals(matrix, ((MatrixString) o).matrix);
    }

    public void setItem(int row, int column, Number value) {
        matrix[row][column] = value.toString();
    }

    public int hashCode() {
        return Arrays.deepHashCode(matrix);
    }

    /**
     * Each numeric getter parses the cell text again on every call. Text outside the type's
     * format, such as "3.5" passed to getInt, throws NumberFormatException.
     */
    public float getFloat(int row, int col) {
        return Float.parseFloat(matrix[row][col]);
    }

    public double getDouble(int row, int col) {
        return Double.parseDouble(matrix[row][col]);
    }

    public int getInt(int row, int col) {
        return Integer.parseInt(matrix[row][col]);
    }

    public long getLong(int row, int col) {
        return Long.parseLong(matrix[row][col]);
    }

    public short getShort(int row, int col) {
        return Short.parseShort(matrix[row][col]);
    }

    public byte getByte(int row, int col) {
        return Byte.parseByte(matrix[row][col]);
    }
}
