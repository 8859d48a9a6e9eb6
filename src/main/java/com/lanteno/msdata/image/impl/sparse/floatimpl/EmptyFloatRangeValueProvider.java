/*
 * Stands in for a row slice with no stored cells: sums and maxima answer 0, the max searches
 * answer index -1, the stored-cell view is two empty lists, and the iterator still yields one zero
 * per column, so callers walking the row see its full width.
 */
package com.lanteno.msdata.image.impl.sparse.floatimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;

public class EmptyFloatRangeValueProvider implements FloatRangeValueProvider {
    private static final int DEFAULT_INDEX = -1;
    private final Float DEFAULT_VALUE = 0.0f;
    private final float DEFAULT_PRIMITIVE_VALUE = 0.0f;
    private final int startCol;
    private final int endCol;

    public EmptyFloatRangeValueProvider(int startCol, int endCol) {
        this.startCol = startCol;
        this.endCol = endCol;
    }

    @Override
    public float sumValues() {
        return 0;
    }

    @Override
    public float findMax() {
        return 0;
    }

    @Override
    public Iterator<Float> iterator() {
        // Like the default iterator, this one yields exactly endCol - startCol values, all zero.
        return emptyIterator(startCol, endCol, DEFAULT_VALUE);
    }

    @Override
    public RealValuesAndIndexes realValues() {
        return new RealValuesAndIndexes(new ArrayFloatList(0), new ArrayIntList(0));
    }

    @Override
    public float getValueAt(int col) {
        return DEFAULT_PRIMITIVE_VALUE;
    }

    @Override
    public ValueAndIndex findMaxAndIndex() {
        // The same (0, -1) result that the default provider gives when nothing beats the
        // threshold.
        return new ValueAndIndex(0, DEFAULT_INDEX);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(float threshold) {
        // The threshold is ignored, so the value is 0 even when the threshold is higher.
        return new ValueAndIndex(0, DEFAULT_INDEX);
    }

    /**
     * Static, so the anonymous iterator holds no reference to the provider and captures only the
     * bounds and the boxed zero.
     */
    private static Iterator<Float> emptyIterator(final int startCol, final int endCol, final Float DEFAULT_VALUE) {
        return new Iterator<Float>() {
            private int step = 0;

            @Override
            public boolean hasNext() {
                // Counts steps against the column range, e.g. startCol 3 and endCol 7 give four
                // zeros.
                return startCol + step < endCol;
            }

            @Override
            public Float next() {
                step++;
                return DEFAULT_VALUE;
            }
        };
    }

}
