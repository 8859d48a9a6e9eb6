/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayLongList of joda-primitives 1.0: a growable long array on the 1.0 AbstractLongList,
 * with the members the code calls, including the patched build's getLongArray and getArrayStatistics.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

import org.joda.primitives.list.ArrayStatistics;

public class ArrayLongList extends AbstractLongList implements Cloneable {

    private long[] data;
    private int size;

    public ArrayLongList() {
        this(0);
    }

    public ArrayLongList(int initialSize) {
        data = new long[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayLongList(long[] values) {
        data = values == null ? new long[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayLongList(Collection<Long> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public long getLong(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, long value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public long set(int index, long value) {
        long old = getLong(index);
        data[index] = value;
        return old;
    }

    public long removeLongAt(int index) {
        long old = getLong(index);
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
        ArrayLongList copy = (ArrayLongList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as an array of exactly size() elements: the internal array, trimmed (not a copy). */
    public long[] getLongArray() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }

    /** Minimum, maximum and distinct values; an empty list reports Long.MAX_VALUE and MIN_VALUE. */
    public ArrayStatistics getArrayStatistics() {
        return new ArrayStatistics(this, Long.MAX_VALUE, Long.MIN_VALUE);
    }
}
