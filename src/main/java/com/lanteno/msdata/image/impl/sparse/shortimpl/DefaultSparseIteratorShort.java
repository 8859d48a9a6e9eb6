/*
 * Yields every column of a row segment in order. It returns a stored value where that value's
 * absolute index matches the current raw position, and 0 elsewhere. It keeps a cursor into the
 * shared stored lists and the next stored index to meet, and advances both each time a stored
 * value is emitted. The segment length endCol - startCol bounds the iteration.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import java.util.Iterator;
import java.util.List;

class DefaultSparseIteratorShort implements Iterator<Short> {

    private final Short DEFAULT_VALUE = 0;

    private final List<Integer> originalIndexes;
    private final List<Short> values;
    private final int iterationsLimit;
    private final int realRawStartIndex;
    private final int originalIndexesSize;

    private int iterationsPassed;
    private int currentPosition;
    private int nextExistingRealIndex;

    DefaultSparseIteratorShort(
            int startCol, int endCol,
            int absoluteStartIndex, int finalIndexRangeStart,
            List<Integer> originalIndexes, List<Short> values
    ) {
        this.originalIndexes = originalIndexes;
        this.values = values;
        iterationsLimit = endCol - startCol;
        realRawStartIndex = absoluteStartIndex;
        iterationsPassed = 0;
        currentPosition = finalIndexRangeStart;
        // The starting cursor must be the first stored entry at or after absoluteStartIndex, which
        // readRowRange supplies as the binary-search insertion point.
        nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);
        originalIndexesSize = originalIndexes.size();
    }

    @Override
    public boolean hasNext() {
        // Iteration continues after the stored entries run out, so trailing zero columns after the
        // last stored entry are yielded.
        return iterationsPassed < iterationsLimit;
    }

    @Override
    public Short next() {
        int iteratorRawIndex = realRawStartIndex + iterationsPassed;
        // Example: the segment starts at raw index 40 and the next stored index is 42, so the
        // first two calls return 0 and the third returns the stored value.
        if (iteratorRawIndex < nextExistingRealIndex) {
            iterationsPassed++;
            return DEFAULT_VALUE;
        } else if (iteratorRawIndex == nextExistingRealIndex) {
            Short returnValue = values.get(currentPosition);
            currentPosition++;
            if (currentPosition < originalIndexesSize) {
                nextExistingRealIndex = originalIndexes.get(currentPosition);
            } else {
                // With no stored entries left, MAX_VALUE keeps every remaining position in the
                // zero branch.
                nextExistingRealIndex = Integer.MAX_VALUE;
            }
            iterationsPassed++;
            return returnValue;
        } else {
            // Reached only if the raw position has passed the next stored index, which a cursor
            // starting at the insertion point and advancing one step per call does not allow.
            throw new IllegalStateException("Unexpected error in the iterator flow.");
        }
    }

}
