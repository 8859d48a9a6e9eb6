/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayShortList of joda-primitives 1.0: a growable short array on the 1.0 AbstractShortList,
 * with the members the code calls, including the patched build's getArrayStatistics.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

import org.joda.primitives.list.ArrayStatistics;

public class ArrayShortList extends AbstractShortList implements Cloneable {

    private short[] data;
    private int size;

    public ArrayShortList() {
        this(0);
    }

    public ArrayShortList(int initialSize) {
        data = new short[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayShortList(short[] values) {
        data = values == null ? new short[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayShortList(Collection<Short> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public short getShort(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, short value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public short set(int index, short value) {
        short old = getShort(index);
        data[index] = value;
        return old;
    }

    public short removeShortAt(int index) {
        short old = getShort(index);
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
        ArrayShortList copy = (ArrayShortList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** Minimum, maximum and distinct values; an empty list reports Short.MAX_VALUE and MIN_VALUE. */
    public ArrayStatistics getArrayStatistics() {
        return new ArrayStatistics(this, Short.MAX_VALUE, Short.MIN_VALUE);
    }
}
