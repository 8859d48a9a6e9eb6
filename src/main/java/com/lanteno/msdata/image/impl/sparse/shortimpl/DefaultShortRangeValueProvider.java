/*
 * Serves reads over one row segment of a sparse short grid. It works from the shared values list,
 * the ascending absolute index list, and the slice [finalIndexRangeStart, finalIndexRangeEnd) of
 * stored entries whose indexes fall inside the segment. Sum, max and stored-entry queries walk
 * only that slice. Iteration and positional reads fill the gaps between stored indexes with zeros
 * across endCol - startCol columns. getValueAt builds a dense copy of the segment on its first
 * call and reuses it on every later call.
 */
package com.lanteno.msdata.image.impl.sparse.shortimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;
import org.joda.primitives.list.impl.ArrayShortList;

class DefaultShortRangeValueProvider implements ShortRangeValueProvider {

    /**
     * Returned as the column by findMaxAndIndex when no stored value exceeds the threshold.
     */
    public static final int DEFAULT_INDEX = -1;

    private final int finalIndexRangeStart;
    private final int finalIndexRangeEnd;
    private final int endCol;
    private final int startCol;
    private final int absoluteStartIndex;
    private final int colCount;

    private final ArrayShortList values;
    private final ArrayIntList originalIndexes;

    /**
     * Dense copy of the segment, built by the first getValueAt call; it stays null until then.
     */
    private short[] prefilledValues = null;
    private final int originalIndexesSize;

    public DefaultShortRangeValueProvider(
            int finalIndexRangeStart,
            int finalIndexRangeEnd, int endCol, int startCol,
            int absoluteStartIndex, int colCount,
            ArrayShortList values, ArrayIntList originalIndexes
    ) {
        this.finalIndexRangeStart = finalIndexRangeStart;
        this.finalIndexRangeEnd = finalIndexRangeEnd;
        this.endCol = endCol;
        this.startCol = startCol;
        this.absoluteStartIndex = absoluteStartIndex;
        this.colCount = colCount;
        this.values = values;
        this.originalIndexes = originalIndexes;
        originalIndexesSize = originalIndexes.size();
    }

    @Override
    public float sumValues() {
        // Zeros between stored entries add nothing, so only the slice is summed; the total is
        // accumulated in float.
        float sum = 0f;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            sum += values.get(i);
        }
        return sum;
    }

    @Override
    public short findMax() {
        // Starting at Short.MIN_VALUE means an empty slice returns Short.MIN_VALUE, not 0.
        short max = Short.MIN_VALUE;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Short candidate = values.get(i);
            max = candidate > max ? candidate : max;
        }
        return max;
    }

    @Override
    public ValueAndIndex findMaxAndIndex() {
        return findMaxAndIndex((short) 0);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(short threshold) {
        // Only values strictly greater than the threshold count, and on ties the first one is
        // kept; if none qualifies, the threshold itself comes back with index -1.
        short max = threshold;
        int maxIndex = DEFAULT_INDEX;
        int absoluteMaxIndex = DEFAULT_INDEX;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Short candidate = values.get(i);
            if (candidate > max) {
                max = candidate;
                absoluteMaxIndex = originalIndexes.get(i);
            }
        }
        if (absoluteMaxIndex >= 0) {
            // Converts the absolute row-major index to a column, e.g. index 23 with colCount 10
            // gives column 3.
            maxIndex = absoluteMaxIndex % colCount;
        }
        return new ValueAndIndex(max, maxIndex);
    }

    @Override
    public Iterator<Short> iterator() {
        return new DefaultSparseIteratorShort(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, originalIndexes, values);
    }

    @Override
    public short getValueAt(int index) {
        if (prefilledValues == null) {
            int arraySize = endCol - startCol;
            prefilledValues = new short[arraySize];

            int iteratorRawIndex = absoluteStartIndex;
            int currentPosition = finalIndexRangeStart;
            // The slice start is the insertion point of absoluteStartIndex, so this first stored
            // index lies at or beyond the segment start.
            int nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);
            for (; iteratorRawIndex < absoluteStartIndex + arraySize; iteratorRawIndex++) {
                short value;
                // Raw positions before the next stored index are gaps and read as 0.
                if (iteratorRawIndex < nextExistingRealIndex) {
                    value = 0;
                } else {
                    // Once the stored entries are used up, nextExistingRealIndex stays at the last
                    // stored index, so every later position lands in this branch and this check
                    // turns it into 0 instead of reading past the list.
                    if (currentPosition < originalIndexesSize) {
                        value = values.get(currentPosition);
                    } else {
                        value = 0;
                    }
                    currentPosition++;
                    if (currentPosition < originalIndexesSize) {
                        nextExistingRealIndex = originalIndexes.get(currentPosition);
                    }
                }
                prefilledValues[iteratorRawIndex - absoluteStartIndex] = value;
            }
        }
        // index is an absolute column, so startCol is subtracted; a column outside [startCol,
        // endCol) throws ArrayIndexOutOfBoundsException.
        return prefilledValues[index - startCol];
    }

    @Override
    public RealValuesAndIndexes realValues() {
        short[] valuesArray = values.toShortArray(finalIndexRangeStart, finalIndexRangeEnd);
        int[] indexesArray = originalIndexes.toIntArray(finalIndexRangeStart, finalIndexRangeEnd);
        // New lists are built from the slice, and each entry keeps its absolute index.
        return new RealValuesAndIndexes(new ArrayShortList(valuesArray), new ArrayIntList(indexesArray));
    }

}
