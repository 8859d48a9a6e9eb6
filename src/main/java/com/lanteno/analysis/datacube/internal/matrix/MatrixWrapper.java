/*
 * Wraps a MatrixInt, MatrixFloat or MatrixDouble so that callers read its cells as Number values
 * and get its row and column counts.
 */
package com.lanteno.analysis.datacube.internal.matrix;

public class MatrixWrapper {
    private final Matrix matrix;

    public MatrixWrapper(Matrix matrix) {
        // The generic constructor rejects every other matrix type, which keeps the Number cast in
        // getValue valid. The typed constructors get the same guarantee from their parameter
        // types.
        if (!(matrix instanceof MatrixInt) && !(matrix instanceof MatrixFloat) && !(matrix instanceof MatrixDouble)) {
            throw new IllegalArgumentException("Matrix type is not Number");
        }
        this.matrix = matrix;
    }

    public MatrixWrapper(MatrixInt matrix) {
        this.matrix = matrix;
    }

    public MatrixWrapper(MatrixFloat matrix) {
        this.matrix = matrix;
    }

    public MatrixWrapper(MatrixDouble matrix) {
        this.matrix = matrix;
    }

    public Number getValue(int row, int col) {
        return (Number) matrix.getItem(row, col);
    }

    public int getRowCount() {
        return matrix.getRowCount();
    }

    public int getColumnCount() {
        return matrix.getColumnCount();
    }

}
