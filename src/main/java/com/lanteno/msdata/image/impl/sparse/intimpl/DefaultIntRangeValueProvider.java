/*
 * Gives read access to one row slice of a sparse int matrix, working directly on the shared
 * parallel value and flat-index lists without building new ones. Stored entries at positions
 * [finalIndexRangeStart, finalIndexRangeEnd) are the ones that fall in the requested columns. The
 * aggregate methods scan only that slice. The iterator and getValueAt instead expand it into a
 * dense run of endCol − startCol values, with zeros filling the gaps between stored entries.
 */
package com.lanteno.msdata.image.impl.sparse.intimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayIntList;

public class DefaultIntRangeValueProvider implements IntRangeValueProvider {

    /**
     * Column index reported when no stored value beats the baseline.
     */
    public static final int DEFAULT_INDEX = -1;

    private final int finalIndexRangeStart;
    private final int finalIndexRangeEnd;
    private final int endCol;
    private final int startCol;
    /**
     * Flat row-major index of (row, startCol); the dense expansion counts from here.
     */
    private final int absoluteStartIndex;
    private final int colCount;
    private final ArrayIntList values;
    private final ArrayIntList originalIndexes;
    /**
     * Dense copy of the slice, built by the first getValueAt call and reused by every later one.
     */
    private int[] prefilledValues = null;
    private final int originalIndexesSize;

    public DefaultIntRangeValueProvider(int finalIndexRangeStart, int finalIndexRangeEnd, int endCol, int startCol,
                                        int absoluteStartIndex, int colCount, ArrayIntList values, ArrayIntList originalIndexes) {
        this.finalIndexRangeStart = finalIndexRangeStart;
        this.finalIndexRangeEnd = finalIndexRangeEnd;
        this.endCol = endCol;
        this.startCol = startCol;
        this.absoluteStartIndex = absoluteStartIndex;
        this.colCount = colCount;
        this.values = values;
        this.originalIndexes = originalIndexes;
        this.originalIndexesSize = originalIndexes.size();
    }

    @Override
    public float sumValues(){
        // Sums in float, so an empty slice gives 0 and ints above 2^24 may lose precision.
        float sum = 0;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            int nextValue = values.get(i);
            sum +=nextValue;
        }
        return sum;
    }

    @Override
    public int findMax() {
        // With an empty slice nothing replaces Integer.MIN_VALUE, and that value is returned.
        int max = Integer.MIN_VALUE;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Integer nextValue = values.get(i);
            max = nextValue>max?nextValue:max;
        }
        return max;
    }

    @Override
    public ValueAndIndex findMaxAndIndex(){
        return findMaxAndIndex(0);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(int baseLine) {
        // Only values strictly greater than the baseline count, so with baseline 0 zeros and
        // negatives are never picked, and ties keep the earliest entry.
        int max = baseLine;
        int maxIndex = DEFAULT_INDEX;
        int absoluteMaxIndex = DEFAULT_INDEX;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Integer nextValue = values.get(i);
            if (nextValue > max){
                max = nextValue;
                absoluteMaxIndex = originalIndexes.get(i);
            }
        }
        // The flat index is reduced to a column modulo the column count, e.g. flat 23 with 10
        // columns gives column 3; -1 stays when nothing beat the baseline, and the value is then
        // the baseline itself.
        maxIndex = absoluteMaxIndex>=0?(absoluteMaxIndex%colCount):DEFAULT_INDEX;
        return new ValueAndIndex(max, maxIndex);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new DefaultSparseIteratorInt(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, originalIndexes, values);
    }

    @Override
    public int getValueAt(int col) {
        if (prefilledValues==null) {
            // Walks every flat index of the requested columns, taking the next stored value when
            // the walk reaches its index and 0 otherwise; with start 10, four columns and entries
            // 11→5 and 13→7, the cache becomes [0, 5, 0, 7].
            int arraySize = endCol - startCol;
            prefilledValues = new int[arraySize];
            int iteratorRawIndex = absoluteStartIndex;
            int currentPosition = finalIndexRangeStart;
            int nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);

            for (; iteratorRawIndex<  absoluteStartIndex + arraySize; iteratorRawIndex++) {
                int value;
                if (iteratorRawIndex < nextExistingRealIndex) {
                    value = 0;
                } else {
                    if (currentPosition < originalIndexesSize) {
                        value = values.get(currentPosition);
                    } else {
                        // Past the last stored entry nextExistingRealIndex is no longer advanced,
                        // so every later position lands here and reads 0.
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
        // col is an absolute column; subtracting startCol maps it into the cache, so it must lie
        // in [startCol, endCol).
        return prefilledValues[col-startCol];
    }

    @Override
    public RealValuesAndIndexes realValues() {
        // The returned indexes are still flat row-major indexes of the whole matrix, not columns
        // of the slice.
        ArrayIntList subValues = values.subList(finalIndexRangeStart, finalIndexRangeEnd);
        ArrayIntList subIndexes = originalIndexes.subList(finalIndexRangeStart, finalIndexRangeEnd);
        return new RealValuesAndIndexes(subValues, subIndexes);
    }
}
