/*
 * Answers queries for a row range that holds no stored entries: every aggregate is 0, the iterator
 * yields endCol − startCol zeros, and realValues returns two empty lists.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;

public class EmptyIntRangeValueProvider implements IntRangeValueProvider {

    private static final int DEFAULT_INDEX = -1;
    private final Integer DEFAULT_VALUE = 0;
    private final int DEFAULT_PRIMITIVE_VALUE = 0;
    private final int startCol, endCol;

    public EmptyIntRangeValueProvider(int startCol, int endCol) {
        this.startCol = startCol;
        this.endCol = endCol;
    }

    @Override
    public float sumValues() {
        return 0;
    }

    @Override
    public int findMax() {
        return 0;
	}

	@Override
	public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {

            private int step = 0;

            @Override
            public boolean hasNext() {
                // Counts steps from startCol, so the iterator ends after endCol − startCol zeros,
                // or yields none when endCol ≤ startCol.
                return startCol+step < endCol;
            }

            @Override
            public Integer next() {
                // next does not check hasNext and keeps returning 0 past the end.
                step++;
                return DEFAULT_VALUE;
            }
        };
	}

    @Override
    public RealValuesAndIndexes realValues() {
        return new RealValuesAndIndexes(new ArrayIntList(0), new ArrayIntList(0));
    }

    @Override
    public int getValueAt(int col) {
        return DEFAULT_PRIMITIVE_VALUE;
    }

    @Override
    public ValueAndIndex findMaxAndIndex() {
        return new ValueAndIndex(0, DEFAULT_INDEX);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(int baseLine) {
        // Unlike the default provider, the baseline is ignored: the result is always value 0 with
        // index -1.
        return new ValueAndIndex(0, DEFAULT_INDEX);
    }
}
