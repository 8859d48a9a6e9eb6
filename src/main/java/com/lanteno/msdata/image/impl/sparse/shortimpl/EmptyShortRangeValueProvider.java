/*
 * Answers segment queries when a row segment holds no stored entries. Every read yields 0, the sum
 * is zero and the stored-entry view is empty. Max queries report value 0 with index -1 whatever
 * threshold is passed. Its iterator still produces one zero for each column in [startCol, endCol),
 * the same length the non-empty provider yields.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayShortList;

class EmptyShortRangeValueProvider implements ShortRangeValueProvider {

    private static final int DEFAULT_INDEX = -1;

    private final Short DEFAULT_VALUE = 0;
    private final short DEFAULT_PRIMITIVE_VALUE = 0;
    private final int startCol;
    private final int endCol;

    public EmptyShortRangeValueProvider(int startCol, int endCol) {
        this.startCol = startCol;
        this.endCol = endCol;
    }

    @Override
    public float sumValues() {
        return 0f;
    }

    @Override
    public short findMax() {
        return DEFAULT_PRIMITIVE_VALUE;
    }

    @Override
    public Iterator<Short> iterator() {
        return new Iterator<Short>() {

            // Counts the columns handed out; hasNext compares startCol + step with endCol, so
            // endCol <= startCol yields nothing.
            private int step = 0;

            @Override
            public boolean hasNext() {
                return startCol + step < endCol;
            }

            @Override
            public Short next() {
                step++;
                return DEFAULT_VALUE;
            }

        };
    }

    @Override
    public RealValuesAndIndexes realValues() {
        return new RealValuesAndIndexes(new ArrayShortList(0), new ArrayIntList(0));
    }

    @Override
    public short getValueAt(int index) {
        return DEFAULT_PRIMITIVE_VALUE;
    }

    @Override
    public ValueAndIndex findMaxAndIndex() {
        return new ValueAndIndex(DEFAULT_PRIMITIVE_VALUE, DEFAULT_INDEX);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(short threshold) {
        // The threshold is ignored and 0 is returned rather than the threshold.
        return new ValueAndIndex(DEFAULT_PRIMITIVE_VALUE, DEFAULT_INDEX);
    }

}
