/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayByteList of joda-primitives 1.0: a growable byte array on the 1.0 AbstractByteList,
 * with the members the code calls, including the patched build's getByteArray and getArrayStatistics.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

import org.joda.primitives.list.ArrayStatistics;

public class ArrayByteList extends AbstractByteList implements Cloneable {

    private byte[] data;
    private int size;

    public ArrayByteList() {
        this(0);
    }

    public ArrayByteList(int initialSize) {
        data = new byte[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayByteList(byte[] values) {
        data = values == null ? new byte[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayByteList(Collection<Byte> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public byte getByte(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, byte value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public byte set(int index, byte value) {
        byte old = getByte(index);
        data[index] = value;
        return old;
    }

    public byte removeByteAt(int index) {
        byte old = getByte(index);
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
        ArrayByteList copy = (ArrayByteList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as an array of exactly size() elements: the internal array, trimmed (not a copy). */
    public byte[] getByteArray() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }

    /** Minimum, maximum and distinct values; an empty list reports Byte.MAX_VALUE and MIN_VALUE. */
    public ArrayStatistics getArrayStatistics() {
        return new ArrayStatistics(this, Byte.MAX_VALUE, Byte.MIN_VALUE);
    }
}
