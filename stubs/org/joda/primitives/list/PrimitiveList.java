/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows the PrimitiveList interface of joda-primitives 1.0, keeping the members the 1.0 classes
 * compiled against it rely on, and adds what the patched build has and the code calls: lists are
 * Serializable (DataColumn keeps them) and sort() gives the ascending index permutation.
 */
package org.joda.primitives.list;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.joda.primitives.collection.PrimitiveCollection;

public interface PrimitiveList<E> extends PrimitiveCollection<E>, List<E>, Serializable {

    /** The value at index 0, or null when empty. */
    E first();

    /** The value at index size() - 1, or null when empty. */
    E last();

    /** Removes the values from fromIndexInclusive up to toIndexExclusive; true if any went. */
    boolean removeRange(int fromIndexInclusive, int toIndexExclusive);

    /**
     * The indexes of the values in ascending order of value (a stable sort, nulls first); the list
     * itself is left as it is.
     */
    @SuppressWarnings("unchecked")
    default int[] sort() {
        Integer[] order = new Integer[size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> {
            Comparable va = (Comparable) get(a);
            Object vb = get(b);
            return va == null ? (vb == null ? 0 : -1) : vb == null ? 1 : va.compareTo(vb);
        });
        int[] result = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            result[i] = order[i];
        }
        return result;
    }
}
