/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayDoubleList of joda-primitives 1.0: a growable double array on the 1.0 AbstractDoubleList,
 * with the members the code calls, including the patched build's getDoubleArray and getMinMax.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

public class ArrayDoubleList extends AbstractDoubleList implements Cloneable {

    private double[] data;
    private int size;

    public ArrayDoubleList() {
        this(0);
    }

    public ArrayDoubleList(int initialSize) {
        data = new double[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayDoubleList(double[] values) {
        data = values == null ? new double[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayDoubleList(Collection<Double> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public double getDouble(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, double value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public double set(int index, double value) {
        double old = getDouble(index);
        data[index] = value;
        return old;
    }

    public double removeDoubleAt(int index) {
        double old = getDouble(index);
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
        return old;
    }

    public void clear() {
        size = 0;
    }

    protected boolean isAddModifiable() {
        return true;
    }

    protected boolean isRemoveModifiable() {
        return true;
    }

    protected boolean isSetModifiable() {
        return true;
    }

    public Object clone() {
        ArrayDoubleList copy = (ArrayDoubleList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as an array of exactly size() elements: the internal array, trimmed (not a copy). */
    public double[] getDoubleArray() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }

    /** {minimum, maximum}, NaN skipped; an empty list gives {+Infinity, -Infinity}. */
    public double[] getMinMax() {
        double[] minMax = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; i < size; i++) {
            minMax[0] = data[i] < minMax[0] ? data[i] : minMax[0];
            minMax[1] = data[i] > minMax[1] ? data[i] : minMax[1];
        }
        return minMax;
    }
}
