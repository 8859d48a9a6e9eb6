/*
 * Finds the smallest and largest element of each matrix and stores them as a MinMaxMatrixPair
 * under the matrix's key in a key-sorted map. The map is built by createMinMaxDataCubeAttributes,
 * which passes each matrix to execute. execute picks starting bounds for the element type and, for
 * float, a filter, then hands off to calculateMinMaxForMatrix, which scans row by row.
 */
package com.lanteno.datacube.minmax;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.msexplorer.proteinsearch.model.datacube.MinMaxMatrixPair;

import java.io.Serializable;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.joda.primitives.list.PrimitiveList;

public class MinMaxMatrixCalculator {

    private MinMaxMatrixCalculator() {
    }

    public static SortedMap<String, Serializable> createMinMaxDataCubeAttributes(Map<String, Matrix> matricesToPersist) {
        TreeMap<String, Serializable> result = Maps.newTreeMap();

        for (Map.Entry<String, Matrix> matrix : matricesToPersist.entrySet()) {

            // An element type other than int, byte, double or float gives absent, and that key is
            // left out of the result.
            Optional<MinMaxMatrixPair> minMaxOptional = MinMaxMatrixCalculator.execute(matrix.getValue());

            if (minMaxOptional.isPresent()) {
                result.put(matrix.getKey(), minMaxOptional.get());
            }
        }

        return result;
    }

    public static Optional<MinMaxMatrixPair> execute(Matrix matrix) {

        if (matrix.getPrimitiveType().equals(int.class)) {
            return Optional.of(MinMaxMatrixCalculator.calculateMinMaxForMatrix(
                    matrix, Integer.MAX_VALUE, Integer.MIN_VALUE, Optional.<Predicate<Number>>absent())
            );
        }

        if (matrix.getPrimitiveType().equals(byte.class)) {
            return Optional.of(MinMaxMatrixCalculator.calculateMinMaxForMatrix(
                    matrix, Byte.MAX_VALUE, Byte.MIN_VALUE, Optional.<Predicate<Number>>absent())
            );
        }

        if (matrix.getPrimitiveType().equals(double.class)) {
            return Optional.of(MinMaxMatrixCalculator.calculateMinMaxForMatrix(
                    matrix, Double.MAX_VALUE, -Double.MAX_VALUE, Optional.<Predicate<Number>>absent())
            );
        }

        if (matrix.getPrimitiveType().equals(float.class)) {
            // Only float matrices filter elements: NaN and infinite entries are skipped. For
            // double, NaN compares false on both sides, so it never becomes the min or max.
            return Optional.of(MinMaxMatrixCalculator.calculateMinMaxForMatrix(
                    matrix, Float.MAX_VALUE, -Float.MAX_VALUE, Optional.<Predicate<Number>>of(new Predicate<Number>() {
                @Override
                public boolean apply(Number number) {
                    return !Float.isNaN(number.floatValue()) && !Float.isInfinite(number.floatValue());
                }
            }))
            );
        }

        return Optional.absent();
    }

    /**
     * minFound starts at the type's largest value and maxFound at its smallest, so any kept
     * element replaces them. Example: the int row [3, -1, 7] moves localMin 2147483647 → 3 → -1
     * and localMax -2147483648 → 3 → 7, giving (-1.0, 7.0).
     */
    private static MinMaxMatrixPair calculateMinMaxForMatrix(Matrix<? extends Number> intMatrix, Number minFound, Number maxFound, Optional<Predicate<Number>> predicate) {
        for (int row = 0; row < intMatrix.getRowCount(); row++) {
            PrimitiveList<? extends Number> rowSlice = intMatrix.getRowSlice(row);

            // Each row's search starts from the running global bounds, so a row can only widen
            // them.
            Number localMax = maxFound.doubleValue();
            Number localMin = minFound.doubleValue();

            for (Number col : rowSlice) {
                if (predicate.isPresent() && !predicate.get().apply(col)) {
                    continue;
                }
                if (localMin.doubleValue() > col.doubleValue()) {
                    localMin = col;
                }
                if (localMax.doubleValue() < col.doubleValue()) {
                    localMax = col;
                }
            }

            if (minFound.doubleValue() > localMin.doubleValue()) {
                minFound = localMin;
            }
            if (maxFound.doubleValue() < localMax.doubleValue()) {
                maxFound = localMax;
            }
        }

        // With no rows or no kept elements, the starting bounds come back as is. For double,
        // Double.MAX_VALUE becomes float infinity.
        return new MinMaxMatrixPair(minFound.floatValue(), maxFound.floatValue());
    }
}
