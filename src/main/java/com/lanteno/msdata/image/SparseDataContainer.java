/*
 * Sparse numeric data exposed as parallel lists of values and indexes, plus row-wise and
 * column-wise sparse range views.
 */
package com.lanteno.msdata.image;

import com.lanteno.msdata.image.impl.sparse.SparseRangesArray;

import java.util.List;

public interface SparseDataContainer<T extends Number> {
    List<T> getValues();

    List<Integer> getIndexes();

    SparseRangesArray<T> getRowSparseArray();

    SparseRangesArray<T> getColSparseArray();
}
