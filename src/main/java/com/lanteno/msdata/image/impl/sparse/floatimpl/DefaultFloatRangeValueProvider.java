/*
 * Answers questions about one row slice of a sparse float matrix by reading the shared parallel
 * value and absolute-index lists between two positions. Sums, maxima and the stored-cell view use
 * only the stored entries in [finalIndexRangeStart, finalIndexRangeEnd). The iterator and
 * getValueAt walk every column from startCol to endCol and put zeros where no index is stored.
 * getValueAt fills a dense copy on its first call and keeps it in the provider.
 */
package com.lanteno.msdata.image.impl.sparse.floatimpl;

import java.util.Iterator;

import org.joda.primitives.list.impl.ArrayFloatList;
import org.joda.primitives.list.impl.ArrayIntList;

public class DefaultFloatRangeValueProvider implements FloatRangeValueProvider {
    /**
     * Marks that no cell was found: findMaxAndIndex returns it when no stored value beats the
     * threshold.
     */
    public static final int DEFAULT_INDEX = -1;

    /**
     * Positions into values and originalIndexes, not absolute indexes, that bound the slice with
     * the end exclusive, as found by binary search in the array class.
     */
    private final int finalIndexRangeStart;
    private final int finalIndexRangeEnd;

    private final int endCol;
    private final int startCol;
    /**
     * Absolute index row * colCount + startCol of the slice's first column; the dense walks count
     * raw indexes from here.
     */
    private final int absoluteStartIndex;
    private final int colCount;
    private final ArrayFloatList values;
    private final ArrayIntList originalIndexes;

    /**
     * Dense copy of the slice, built by the first getValueAt call; null until then.
     */
    private float[] prefilledValues = null;
    /**
     * Size of the whole index list, not of the slice; the dense walk uses it to stop reading once
     * every stored entry has been consumed.
     */
    private final int originalIndexesSize;

    public DefaultFloatRangeValueProvider(int finalIndexRangeStart, int finalIndexRangeEnd, int endCol, int startCol, int absoluteStartIndex, int colCount, ArrayFloatList values, ArrayIntList originalIndexes) {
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
    public float sumValues() {
        float sum = 0;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            sum += values.get(i);
        }
        return sum;
    }

    @Override
    public float findMax() {
        float max = Float.MIN_VALUE;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Float candidate = values.get(i);
            max = candidate > max ? candidate : max;
        }
        return max;
    }

    @Override
    public ValueAndIndex findMaxAndIndex() {
        // Uses threshold 0, so only positive values can win; a slice of zeros or negatives yields
        // value 0 and index -1.
        return findMaxAndIndex(0);
    }

    @Override
    public ValueAndIndex findMaxAndIndex(float threshold) {
        float max = threshold;
        int maxIndex = DEFAULT_INDEX;
        int absoluteMaxIndex = DEFAULT_INDEX;
        for (int i = finalIndexRangeStart; i < finalIndexRangeEnd; i++) {
            Float candidate = values.get(i);
            // The strict comparison keeps the first position of a tie and ignores values equal to
            // the threshold.
            if (candidate > max) {
                max = candidate;
                absoluteMaxIndex = originalIndexes.get(i);
            }
        }
        if (absoluteMaxIndex >= 0) {
            // Turns the absolute index into a column, e.g. colCount 10 and absolute index 23 give
            // column 3.
            maxIndex = absoluteMaxIndex % colCount;
        }
        return new ValueAndIndex(max, maxIndex);
    }

    @Override
    public Iterator<Float> iterator() {
        // The iterator reads the same shared lists from the slice's first position; its own column
        // counter, not finalIndexRangeEnd, stops it.
        return new DefaultSparseIteratorFloat(startCol, endCol, absoluteStartIndex, finalIndexRangeStart, originalIndexes, values);
    }

    @Override
    public RealValuesAndIndexes realValues() {
        // Both lists are cut at the same positions, so values and indexes stay paired.
        ArrayFloatList subValues = values.subList(finalIndexRangeStart, finalIndexRangeEnd);
        ArrayIntList subIndexes = originalIndexes.subList(finalIndexRangeStart, finalIndexRangeEnd);
        return new RealValuesAndIndexes(subValues, subIndexes);
    }

    /*
        CAREFUL: the first call to this method fills a dense copy of the whole range,
        which takes linear time; later calls read from that copy.
     */
    @Override
    public float getValueAt(int col) {
        if (prefilledValues == null) {
            int arraySize = endCol - startCol;
            prefilledValues = new float[arraySize];

            int iteratorRawIndex = absoluteStartIndex;
            int currentPosition = finalIndexRangeStart;
            // First stored absolute index at or after the slice start; columns before it read as
            // zero.
            int nextExistingRealIndex = originalIndexes.get(finalIndexRangeStart);
            //noinspection WhileLoopReplaceableByForEach
            while (iteratorRawIndex < absoluteStartIndex + arraySize) {
                float value;
                if (iteratorRawIndex < nextExistingRealIndex) {
                    value = 0;
                } else {
                    // Once the last stored entry is consumed, currentPosition passes the list size
                    // and nextExistingRealIndex stops advancing, so the remaining columns read as
                    // zero.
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
                iteratorRawIndex++;
            }
        }
        // col is an absolute column; subtracting startCol maps it into the cache, so col must lie
        // in [startCol, endCol).
        return prefilledValues[col - startCol];
    }
}
