/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayBooleanList of joda-primitives 1.0: a growable boolean array on the 1.0
 * AbstractBooleanList, with the members the code calls, including the patched build's getByteArray
 * (1 for true, 0 for false).
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

public class ArrayBooleanList extends AbstractBooleanList implements Cloneable {

    private boolean[] data;
    private int size;

    public ArrayBooleanList() {
        this(0);
    }

    public ArrayBooleanList(int initialSize) {
        data = new boolean[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayBooleanList(boolean[] values) {
        data = values == null ? new boolean[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayBooleanList(Collection<Boolean> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public boolean getBoolean(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, boolean value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public boolean set(int index, boolean value) {
        boolean old = getBoolean(index);
        data[index] = value;
        return old;
    }

    public boolean removeBooleanAt(int index) {
        boolean old = getBoolean(index);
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
        ArrayBooleanList copy = (ArrayBooleanList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as a new byte array of size() elements: 1 for true, 0 for false. */
    public byte[] getByteArray() {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (data[i] ? 1 : 0);
        }
        return bytes;
    }
}
