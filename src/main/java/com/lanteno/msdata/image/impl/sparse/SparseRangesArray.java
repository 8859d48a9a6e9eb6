package com.lanteno.msdata.image.impl.sparse;

import java.util.List;

import org.joda.primitives.list.impl.ArrayIntList;

/**
 * Provides common interface for implementations of the sparse array.
 * <p/>
 *
 * @param <T> actual type of the elements in the array
 */
public interface SparseRangesArray<T extends Number> {
    /**
     * Returns a new array whose row count and column count are swapped; values keep their pairing
     * with indexes.
     */
    SparseRangesArray<T> transpose();

    List<T> getValues();

    ArrayIntList getOriginalIndexes();

    int getOriginalColCount();

    int getOriginalRowCount();
}
