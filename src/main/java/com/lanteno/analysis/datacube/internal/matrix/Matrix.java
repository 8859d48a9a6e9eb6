package com.lanteno.analysis.datacube.internal.matrix;

import com.lanteno.analysis.datacube.DataCubeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.joda.primitives.list.PrimitiveList;

/**
 * The abstract class represents the matrix of the data.
 * @param <T> The type of the stored elements.
 */
public abstract class Matrix<T> implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    protected Matrix() {}

    @SuppressWarnings("unused")
    public Matrix(final int rowCount, final int columnCount) {}

    /**
     * It chooses the matrix to be instantiated based on rhs type. It supports
     * Float, Double, Boolean, Integer, String, Byte types.
     * @param rowCount the number of rows
     * @param columnCount the number of columns
     * @param type the type of the matrix elements
     * @return the matrix instance
     */
    public static Matrix factory(final Class type, final int rowCount, final int columnCount) {
        // A primitive class and its boxed class give the same matrix kind, so trim can pass
        // getPrimitiveType() and clone can pass getType(). Byte is accepted here but not by the
        // Object[][] factory.
        if (type.equals(Float.class) || type.equals(float.class)) {
            return new MatrixFloat(rowCount, columnCount);
        }
        if (type.equals(Double.class) || type.equals(double.class)) {
            return new MatrixDouble(rowCount, columnCount);
        }
        if (type.equals(Boolean.class) || type.equals(boolean.class)) {
            return new MatrixBoolean(rowCount, columnCount);
        }
        if (type.equals(Integer.class) || type.equals(int.class)) {
            return new MatrixInt(rowCount, columnCount);
        }
        if (type.equals(Byte.class) || type.equals(byte.class)) {
            return new MatrixByte(rowCount, columnCount);
        }
        if (type.equals(String.class)) {
            return new MatrixString(rowCount, columnCount);
        }
        throw new IllegalArgumentException("The matrix type "
                + type.toString() + " is not supported");
    }

    /**
     * It chooses the matrix to be instantiated based on rhs class of data
     * object type. It supports Float, Double, Boolean, Integer, String types.
     * The data type will be the same for all elements
     * @param matrix the 2D array of data objects to be converted to the type
     *            specific matrix
     * @return the instance of the specific matrix
     */
    public static Matrix factory(final Object[][] matrix) {
        // Only matrix[0][0] picks the type. Every other element must be of the same class, or
        // copyRows throws ArrayStoreException. An empty array fails here, and a null first element
        // fails when the exception message is built.
        if (matrix[0][0] instanceof Float) {
            return new MatrixFloat(copyRows(matrix, new Float[matrix.length][]));
        }
        if (matrix[0][0] instanceof Double) {
            return new MatrixDouble(copyRows(matrix, new Double[matrix.length][]));
        }
        if (matrix[0][0] instanceof Boolean) {
            return new MatrixBoolean(copyRows(matrix, new Boolean[matrix.length][]));
        }
        if (matrix[0][0] instanceof Integer) {
            return new MatrixInt(copyRows(matrix, new Integer[matrix.length][]));
        }
        if (matrix[0][0] instanceof String) {
            return new MatrixString(copyRows(matrix, new String[matrix.length][]));
        }
        throw new IllegalArgumentException("The matrix type "
                + matrix[0][0].getClass() + " is not supported");
    }

    @SuppressWarnings("unchecked")
    private static <A> A[][] copyRows(final Object[][] matrix, final A[][] target) {
        for (int i = 0; i < matrix.length; i++) {
            // The component type of A[][] is A[], so copyOf builds rows of the real element class.
            // An element of another class throws ArrayStoreException.
            target[i] = Arrays.copyOf(matrix[i], matrix[i].length,
                    (Class<? extends A[]>) target.getClass().getComponentType());
        }
        return target;
    }

    /**
     * @param matrix the 2D array of float data
     * @return float matrix
     */
    public static Matrix factory(final float[][] matrix) {
        return new MatrixFloat(matrix);
    }

    /**
     * @param matrix the 2D array of double data
     * @return double matrix
     */
    public static Matrix factory(final double[][] matrix) {
        return new MatrixDouble(matrix);
    }

    /**
     * @param matrix the 2D array of boolean data
     * @return boolean matrix
     */
    public static Matrix factory(final boolean[][] matrix) {
        return new MatrixBoolean(matrix);
    }

    /**
     * @param matrix the 2D array of integer data
     * @return integer matrix
     */
    public static Matrix factory(final int[][] matrix) {
        return new MatrixInt(matrix);
    }

    /**
     * @param matrix the 2D array of String data
     * @return string matrix
     */
    public static Matrix factory(final String[][] matrix) {
        return new MatrixString(matrix);
    }

    public static Matrix factoryRows(final Object[] rows) {
        // Only the first element is checked. The cast still needs the array itself to be a
        // Double[]; an Object[] that merely holds Doubles throws ClassCastException.
        if (rows[0] instanceof Double) {
            return MatrixDouble.factoryRows((Double[]) rows);
        }
        throw new IllegalArgumentException("Not implemented yet");
    }

    public static Matrix factoryRows(final double[] rows) {
        return MatrixDouble.factoryRows(rows);
    }

    @SuppressWarnings("unchecked")
    public static <T> Matrix<T> deserialize(final ByteArrayOutputStream bt) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        GZIPInputStream gis = null;

        try {
            bais = new ByteArrayInputStream(bt.toByteArray());
            gis = new GZIPInputStream(bais);
            ois = new ObjectInputStream(gis);
            return (Matrix<T>) ois.readObject();
        } catch (final Exception e) {
            throw new DataCubeException(e);
        } finally {
            if (bais != null) {
                try {
                    bais.close();
                } catch (final IOException e) {
                }
            }
            if (gis != null) {
                try {
                    gis.close();
                } catch (final IOException e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * An ObjectInputStream is read directly; any other stream is read as
     * gzip-compressed data.
     */
    @SuppressWarnings("unchecked")
    public static <T> Matrix<T> deserialize(final InputStream is) {

        // An ObjectInputStream is read as is and left open. On the gzip path, closing gis also
        // closes the caller's stream.
        if (is instanceof ObjectInputStream) {
            try {
                return (Matrix<T>) ((ObjectInputStream) is).readObject();
            } catch (final Exception e) {
                throw new DataCubeException(e);
            }
        }
        GZIPInputStream gis = null;
        ObjectInputStream ois = null;

        try {
            gis = new GZIPInputStream(is);
            ois = new ObjectInputStream(gis);
            return (Matrix<T>) ois.readObject();
        } catch (final Exception e) {
            throw new DataCubeException(e);
        } finally {

            if (gis != null) {
                try {
                    gis.close();
                } catch (final IOException e) {
                }
            }
            if (ois != null) {
                try {
                    ois.close();
                } catch (final IOException e) {
                }
            }

        }
    }

    /**
     * A DataCubeException from the stream overload is caught and wrapped once more here.
     */
    public static <T> Matrix<T> deserialize(final File inputFile) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(inputFile);
            return deserialize(fis);
        } catch (final Exception e) {
            throw new DataCubeException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    public abstract void transpose();

    public abstract void premuteRows(int[] p) throws IllegalArgumentException;

    public abstract void addEmptyRows(int newRowCount);

    public abstract T getItem(int row, int column);

    public abstract void setItem(int row, int column, T obj);

    public abstract void setItem(int row, int column, Number obj);

    public abstract PrimitiveList<T> getRowSlice(int row);

    public abstract PrimitiveList<T> getColumnSlice(int column);

    public abstract Class getType();

    public abstract Class getPrimitiveType();

    public abstract void setRowSliceAt(int index, PrimitiveList<T> slice);

    public abstract void setColumnSliceAt(int index, PrimitiveList<T> slice);

    /**
     * It returns the new matrix with the items trimmed from both dimensions
     * @param i the array of the selected row indexes
     * @param j the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trim(final int[] i, final int[] j) {
        // The result has i.length rows and j.length columns, filled in the order the indexes are
        // given. Repeated indexes copy the same item again. An out-of-range index throws from
        // getItem.
        final Matrix<T> result = factory(getPrimitiveType(), i.length,
                j.length);
        int r = 0;
        for (int row : i) {
            int c = 0;
            for (int column : j) {
                final T value = getItem(row, column);
                result.setItem(r, c, value);
                c++;
            }
            r++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed from both dimensions
     * @param i the array of the selected row indexes
     * @param j the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trim(final long[] i, final long[] j) {
        // Each long index is cast to int. A value beyond the int range wraps rather than failing.
        final Matrix<T> result = factory(getPrimitiveType(), i.length,
                j.length);
        int r = 0;
        for (long row : i) {
            int c = 0;
            for (long column : j) {
                final T value = getItem((int) row, (int) column);
                result.setItem(r, c, value);
                c++;
            }
            r++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed from both dimensions
     * @param i the array of the selected row indexes
     * @param j the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trim(final Integer[] i, final Integer[] j) {
        final Matrix<T> result = factory(getPrimitiveType(), i.length,
                j.length);
        int r = 0;
        // Unboxing a null element throws NullPointerException.
        for (int row : i) {
            int c = 0;
            for (int column : j) {
                final T value = getItem(row, column);
                result.setItem(r, c, value);
                c++;
            }
            r++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed from both dimensions
     * @param i the array of the selected row indexes
     * @param j the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trim(final Long[] i, final Long[] j) {
        final Matrix<T> result = factory(getPrimitiveType(), i.length,
                j.length);
        int r = 0;
        for (long row : i) {
            int c = 0;
            for (long column : j) {
                final T value = getItem((int) row, (int) column);
                result.setItem(r, c, value);
                c++;
            }
            r++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed from both dimensions
     * @param i the array of the selected row indexes
     * @param j the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trim(final List<Integer> i, final List<Integer> j) {
        final Matrix<T> result = factory(getPrimitiveType(), i.size(),
                j.size());
        int r = 0;
        for (int row : i) {
            int c = 0;
            for (int column : j) {
                final T value = getItem(row, column);
                result.setItem(r, c, value);
                c++;
            }
            r++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed by the rowIndeces.
     * @param rowIndeces  the array of the selected row indexes
     * @return the new matrix
     */
    public Matrix<T> trimByRowIndeces(int[] rowIndeces) {
        // Every column of this matrix is kept. Result row ii is source row rowIndeces[ii].
        final Matrix<T> result = factory(getPrimitiveType(),
                rowIndeces.length, getColumnCount());
        int ii = 0;
        for (int r : rowIndeces) {
            for (int c = 0; c < getColumnCount(); c++) {
                final T value = getItem(r, c);
                result.setItem(ii, c, value);
            }
            ii++;
        }
        return result;
    }

    /**
     * It returns the new matrix with the items trimmed by the columnIndeces.
     * @param columnIndeces the array of the selected column indexes
     * @return the new matrix
     */
    public Matrix<T> trimByColIndeces(int[] columnIndeces) {
        final Matrix<T> result = factory(getPrimitiveType(),
                getRowCount(), columnIndeces.length);

        // Every row is kept. Result column ii is source column columnIndeces[ii].
        for (int r = 0; r < getRowCount(); r++) {
            int ii = 0;
            for (int c : columnIndeces) {
                final T value = getItem(r, c);
                result.setItem(r, ii, value);
                ii++;
            }
        }
        return result;
    }

    public abstract int getRowCount();

    public abstract int getColumnCount();

    /**
     * A matrix with rows but zero columns also counts as empty.
     */
    public boolean isEmpty() {
        return getRowCount() == 0 || getColumnCount() == 0;
    }

    public void shuffleRows(final int[] premutations) {
        try {
            // The copy keeps the source rows intact while rows are overwritten. Without it, a row
            // written early could be read again as a source later. Example: {2,0,1} over rows
            // A,B,C gives C,A,B.
            final Matrix<T> clone = this.clone();
            for (int i = 0; i < getRowCount(); i++) {
                final int k = premutations[i];
                setRowSliceAt(i, clone.getRowSlice(k));
            }
        } catch (final Exception e) {
            throw new DataCubeException("Cannot shuffle matrix rows");
        }

    }

    public void shuffleColumns(final int[] premutations) {
        try {
            final Matrix<T> clone = this.clone();
            for (int i = 0; i < getColumnCount(); i++) {
                final int k = premutations[i];
                setColumnSliceAt(i, clone.getColumnSlice(k));
            }
        } catch (final Exception e) {
            throw new DataCubeException("Cannot shuffle matrix columns");
        }

    }

    public ByteArrayOutputStream serialize() {
        ByteArrayOutputStream bt = null;
        ObjectOutputStream out = null;
        GZIPOutputStream gos = null;
        try {
            bt = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(bt);
            out = new ObjectOutputStream(gos);
            out.writeObject(this);
            // This flush only pushes data into the gzip stream. The gzip trailer is written when
            // gos is closed in the finally block, which runs before bt is returned.
            out.flush();
        } catch (final IOException e) {
            throw new DataCubeException(e);
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so the later closes still write
                // into bt.
                bt.close();
            } catch (final IOException e) {
            }
            if (gos != null) {
                try {
                    gos.close();
                } catch (final IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                }
            }
        }
        return bt;
    }

    public void serialize(final File file) {
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        GZIPOutputStream gos = null;
        try {
            fileOut = new FileOutputStream(file);
            gos = new GZIPOutputStream(fileOut);
            out = new ObjectOutputStream(gos);
            out.writeObject(this);
            out.flush();
            // This closes the whole chain down to the file. The finally closes repeat it and
            // matter only after an exception.
            out.close();
        } catch (final IOException e) {
            throw new DataCubeException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (final IOException e) {
                }
            }
            if (gos != null) {
                try {
                    gos.close();
                } catch (final IOException e) {
                }
            }
            if (fileOut != null) {
                try {
                    fileOut.close();
                } catch (final IOException e) {
                }
            }
        }
    }

    /**
     * It performs deep cloning of the matrix
     */
    @Override
    public Matrix<T> clone() throws CloneNotSupportedException {
        // Object.clone is called only for its Cloneable check; its result is discarded. The copy
        // is rebuilt row by row through factory.
        super.clone();
        final Matrix<T> result = factory(getType(),
                getRowCount(), getColumnCount());
        for (int i = 0; i < getRowCount(); i++) {
            final PrimitiveList<T> row = getRowSlice(i);
            result.setRowSliceAt(i, row);
        }
        return result;
    }

    public abstract float getFloat(int row, int column);

    public abstract double getDouble(int row, int column);

    public abstract int getInt(int row, int column);

    public abstract long getLong(int row, int column);

    public abstract short getShort(int row, int column);

    public abstract byte getByte(int row, int column);
}
