/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayIntList of joda-primitives 1.0: a growable int array on the 1.0 AbstractIntList,
 * with the members the code calls, including the patched build's getIntArray, getArrayStatistics
 * and subList returning an ArrayIntList.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

import org.joda.primitives.list.ArrayStatistics;

public class ArrayIntList extends AbstractIntList implements Cloneable {

    private int[] data;
    private int size;

    public ArrayIntList() {
        this(0);
    }

    public ArrayIntList(int initialSize) {
        data = new int[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayIntList(int[] values) {
        data = values == null ? new int[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayIntList(Collection<Integer> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public int getInt(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, int value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public int set(int index, int value) {
        int old = getInt(index);
        data[index] = value;
        return old;
    }

    public int removeIntAt(int index) {
        int old = getInt(index);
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
        ArrayIntList copy = (ArrayIntList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as an array of exactly size() elements: the internal array, trimmed (not a copy). */
    public int[] getIntArray() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }

    /** Minimum, maximum and distinct values; an empty list reports Integer.MAX_VALUE and MIN_VALUE. */
    public ArrayStatistics getArrayStatistics() {
        return new ArrayStatistics(this, Integer.MAX_VALUE, Integer.MIN_VALUE);
    }

    /** A copy of the range as a new list. */
    public ArrayIntList subList(int fromIndexInclusive, int toIndexExclusive) {
        return new ArrayIntList(toIntArray(fromIndexInclusive, toIndexExclusive));
    }
}
