/*
 * Yields the dense values of one row slice as boxed floats, one per column, by keeping a cursor
 * into the parallel absolute-index and value lists and comparing the current raw index with the
 * next stored one. A gap gives 0.0f; a match gives the stored value and advances the cursor.
 * hasNext counts columns, not stored entries, so the stored list may hold entries past the slice
 * without being read.
 */
package com.lanteno.msdata.image.impl.sparse.floatimpl;

import java.util.Iterator;
import java.util.List;

public class DefaultSparseIteratorFloat implements Iterator<Float> {
    private final Float DEFAULT_VALUE = 0.0f;

    private final List<Integer> originalIndexes;
    private final List<Float> values;
    /**
     * Number of columns in the slice; hasNext stops after this many calls to next.
     */
    private final int iterationsLimit;
    private final int realRawStartIndex;
    private final int originalIndexesSize;
    private int iterationsPassed;

    private int currentPosition;
    /**
     * Absolute index of the next stored cell, set to Integer.MAX_VALUE once the list runs out so
     * every later column reads as a gap.
     */
    private int nextExistingRealIndex;

    DefaultSparseIteratorFloat(int startCol, int endCol, int absoluteStartIndex, int finalIndexRangeStart,
                               List<Integer> originalIndexes, List<Float> values) {
        this.originalIndexes = originalIndexes;
        this.values = values;
        iterationsLimit = endCol - startCol;
        realRawStartIndex = absoluteStartIndex;
        this.iterationsPassed = 0;
        this.currentPosition = finalIndexRangeStart;
        // The array class builds this only when the slice start position is below the list size,
        // so this first read is within the list.
        this.nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);
        this.originalIndexesSize = originalIndexes.size();
    }

    @Override
    public boolean hasNext() {
        // Iteration covers the whole column range, yielding zeros after the last stored cell.
        return iterationsPassed < iterationsLimit;
    }

    @Override
    public Float next() {
        int iteratorRawIndex = realRawStartIndex + iterationsPassed;

        if (iteratorRawIndex < nextExistingRealIndex) {
            iterationsPassed++;
            return DEFAULT_VALUE;
        } else {
            // e.g. realRawStartIndex 20 with stored indexes [21]: the first call returns 0, the
            // second returns the stored value and moves the next index to MAX_VALUE.
            if (iteratorRawIndex == nextExistingRealIndex) {
                final Float returnValue = values.get(currentPosition);
                currentPosition++;
                if (currentPosition < originalIndexesSize) {
                    nextExistingRealIndex = originalIndexes.get(currentPosition);
                } else {
                    nextExistingRealIndex = Integer.MAX_VALUE;
                }
                iterationsPassed++;
                return returnValue;
            }
        }

        // Reached only when the raw index is already past the next stored index, which sorted
        // indexes without duplicates never produce.
        throw new IllegalStateException("Unexpected error in the iterator flow.");
    }
}
