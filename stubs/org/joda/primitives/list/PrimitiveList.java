/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows org.joda.primitives.list.PrimitiveList of joda-primitives 1.0 (Apache License 2.0,
 * Stephen Colebourne): the 1.0 members, plus what the patched build added and the code calls:
 * lists are Serializable (DataColumn keeps them) and sort() gives the ascending index permutation.
 */
package org.joda.primitives.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.joda.primitives.collection.PrimitiveCollection;

/**
 * Base interface for all primitive list interfaces.
 */
public interface PrimitiveList<E> extends PrimitiveCollection<E>, List<E>, Serializable {

    /**
     * Gets the first list value.
     *
     * @return value at index zero, or null if the size is zero
     */
    E first();

    /**
     * Gets the last list value.
     *
     * @return value at index <code>size() - 1</code> or null if the size is zero
     */
    E last();

    /**
     * Removes a range of values from the list (optional operation).
     *
     * @param fromIndexInclusive  the start of the range to remove, inclusive
     * @param toIndexExclusive  the end of the range to remove, exclusive
     * @return <code>true</code> if the collection was modified
     */
    boolean removeRange(int fromIndexInclusive, int toIndexExclusive);

    /**
     * Returns the indexes of the values in ascending order of value (equal values keep their
     * order); the list itself is left as it is. Nulls come first.
     */
    @SuppressWarnings("unchecked")
    default int[] sort() {
        final Integer[] order = new Integer[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        final Comparator<Integer> byValue = (a, b) -> {
            final Comparable va = (Comparable) get(a);
            final Object vb = get(b);
            return va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : va.compareTo(vb);
        };
        Arrays.sort(order, byValue);
        final int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            result[i] = order[i];
        }
        return result;
    }
}
