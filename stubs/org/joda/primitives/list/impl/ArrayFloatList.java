/*
 * Stands in for the patched joda-primitives the code was written against (that build can't be had).
 * It shadows ArrayFloatList of joda-primitives 1.0: a growable float array on the 1.0 AbstractFloatList,
 * with the members the code calls, including the patched build's getFloatArray, getMinMax and
 * subList returning an ArrayFloatList.
 * Serializable through PrimitiveList.
 */
package org.joda.primitives.list.impl;

import java.util.Arrays;
import java.util.Collection;

public class ArrayFloatList extends AbstractFloatList implements Cloneable {

    private float[] data;
    private int size;

    public ArrayFloatList() {
        this(0);
    }

    public ArrayFloatList(int initialSize) {
        data = new float[Math.max(initialSize, 0)];
    }

    /** Copies the values; null gives an empty list. */
    public ArrayFloatList(float[] values) {
        data = values == null ? new float[0] : values.clone();
        size = data.length;
    }

    /** Copies the values; null gives an empty list. */
    public ArrayFloatList(Collection<Float> coll) {
        this(0);
        if (coll != null) {
            addAll(coll);
        }
    }

    public int size() {
        return size;
    }

    public float getFloat(int index) {
        checkIndexExists(index);
        return data[index];
    }

    public boolean add(int index, float value) {
        checkIndex(index);
        if (size == data.length) {
            data = Arrays.copyOf(data, Math.max(4, size * 3 / 2));
        }
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
        return true;
    }

    public float set(int index, float value) {
        float old = getFloat(index);
        data[index] = value;
        return old;
    }

    public float removeFloatAt(int index) {
        float old = getFloat(index);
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
        ArrayFloatList copy = (ArrayFloatList) super.clone();
        copy.data = data.clone();
        return copy;
    }

    /** The values as an array of exactly size() elements: the internal array, trimmed (not a copy). */
    public float[] getFloatArray() {
        if (data.length != size) {
            data = Arrays.copyOf(data, size);
        }
        return data;
    }

    /** {minimum, maximum}, NaN skipped; an empty list gives {+Infinity, -Infinity}. */
    public float[] getMinMax() {
        float[] minMax = {Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY};
        for (int i = 0; i < size; i++) {
            minMax[0] = data[i] < minMax[0] ? data[i] : minMax[0];
            minMax[1] = data[i] > minMax[1] ? data[i] : minMax[1];
        }
        return minMax;
    }

    /** A copy of the range as a new list. */
    public ArrayFloatList subList(int fromIndexInclusive, int toIndexExclusive) {
        return new ArrayFloatList(toFloatArray(fromIndexInclusive, toIndexExclusive));
    }
}
