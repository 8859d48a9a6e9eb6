/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had):
 * the statistics its array lists give through getArrayStatistics().
 */
package org.joda.primitives.list;

import java.io.Serializable;

/**
 * Minimum, maximum and distinct values of a list of numbers. The distinct values are kept (sorted,
 * in a list of the same type) only up to MAX_UNIQUE_VALUES of them; beyond that getUniqueValues()
 * is null and only the count is known. An empty list gives the start values passed in.
 */
public class ArrayStatistics implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int MAX_UNIQUE_VALUES = 100;

    private final Number minValue;
    private final Number maxValue;
    private final int uniqueValueCount;
    private final PrimitiveList uniqueValues;

    /**
     * @param emptyMin  the minimum reported for an empty list
     * @param emptyMax  the maximum reported for an empty list
     */
    @SuppressWarnings("unchecked")
    public ArrayStatistics(PrimitiveList<? extends Number> list, Number emptyMin, Number emptyMax) {
        final int[] order = list.sort();
        final PrimitiveList unique = (PrimitiveList) list.clone();
        unique.clear();
        int count = 0;
        Number previous = null;
        for (int index : order) {
            final Number value = list.get(index);
            if (count == 0 || !value.equals(previous)) {
                count++;
                if (count <= MAX_UNIQUE_VALUES) {
                    unique.add(value);
                }
            }
            previous = value;
        }
        this.minValue = order.length == 0 ? emptyMin : list.get(order[0]);
        this.maxValue = order.length == 0 ? emptyMax : list.get(order[order.length - 1]);
        this.uniqueValueCount = count;
        this.uniqueValues = count <= MAX_UNIQUE_VALUES ? unique : null;
    }

    public Number getMinValue() {
        return minValue;
    }

    public Number getMaxValue() {
        return maxValue;
    }

    public int getUniqueValueCount() {
        return uniqueValueCount;
    }

    public PrimitiveList getUniqueValues() {
        return uniqueValues;
    }
}
