/*
 * Streams a dense run of column values from sparse storage. It walks flat indexes upward from
 * absoluteStartIndex and compares each one with the index of the next stored entry, yielding 0
 * until they meet and the stored value when they do. A cursor into the parallel index and value
 * lists advances past each stored entry once it has been yielded. Exactly endCol − startCol items
 * are produced.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import java.util.Iterator;
import java.util.List;

public class DefaultSparseIteratorInt implements Iterator<Integer> {

    private final Integer DEFAULT_VALUE = 0;
    private final List<Integer> originalIndexes;
    private final List<Integer> values;
    private final int iterationsLimit;
    private final int realRawStartIndex;
    private final int originalIndexesSize;
    private int iterationsPassed;
    private int currentPosition;
    private int nextExistingRealIndex;

    DefaultSparseIteratorInt(int startCol, int endCol, int absoluteStartIndex, int finalIndexRangeStart, List<Integer> originalIndexes, List<Integer> values) {
        this.originalIndexes = originalIndexes;
        this.values = values;
        iterationsLimit = endCol - startCol;
        realRawStartIndex = absoluteStartIndex;
        iterationsPassed = 0;
        currentPosition = finalIndexRangeStart;
        // Relies on finalIndexRangeStart being a valid position: the first stored entry at or
        // after the start index.
        nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);
        originalIndexesSize = originalIndexes.size();
    }

    @Override
    public boolean hasNext() {
        // Continues until every requested column has been yielded, including trailing zero columns
        // after the last stored entry.
        return iterationsPassed < iterationsLimit;
    }

    @Override
    public Integer next() {
        int iteratorRawIndex = realRawStartIndex + iterationsPassed;

        if (iteratorRawIndex < nextExistingRealIndex) {
// we should return 0
            iterationsPassed++;
            return DEFAULT_VALUE;
        } else if (iteratorRawIndex == nextExistingRealIndex){
// this is the real value. We should return it and calculate the next real index
            Integer returnValue = values.get(currentPosition);
            currentPosition++;
            // After the last stored entry, the MAX_VALUE sentinel keeps every remaining position
            // in the zero branch.
            nextExistingRealIndex = Integer.MAX_VALUE;
            if (currentPosition < originalIndexesSize) {
                nextExistingRealIndex = originalIndexes.get(currentPosition);    
            }
            
            iterationsPassed++;
            return returnValue;
        } else {
            // Reached only if a stored index was passed over, which happens when the indexes are
            // out of order or the start position points before absoluteStartIndex.
            throw new IllegalStateException("Unexpected error in the iterator flow.");
        }
    }

}
