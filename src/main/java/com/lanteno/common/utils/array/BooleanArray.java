package com.lanteno.common.utils.array;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Growable array of primitive booleans; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class BooleanArray implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected boolean[] elementData;
	protected int size;

	public BooleanArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		elementData = new boolean[initialCapacity];
	}

	/**
	 * The given array is used as storage directly.
	 */
	public BooleanArray(boolean[] array)
	{
		elementData = array;
		size = array.length;
	}

	private void rangeCheck(int index)
	{
		if (index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
	}

	public boolean get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	public void set(int index, boolean element)
	{
		rangeCheck(index);
		elementData[index] = element;
	}

	/**
	 * Removes all elements.
	 */
	public void clear()
	{
		size = 0;
	}

	/**
	 * Trimming makes the returned array, which is the backing array itself, exactly size long.
	 */
	public boolean[] getArray()
	{
		trimToSize();
		return elementData;
	}

	/**
	 * Returns a copy of the size valid elements.
	 */
	public boolean[] toArray()
	{
		return Arrays.copyOf(elementData, size);
	}

	public int size()
	{
		return size;
	}

	public void trimToSize()
	{
		if (size < elementData.length)
			elementData = Arrays.copyOf(elementData, size);
	}

	public void ensureCapacity(int minCapacity)
	{
		// Grows by half, or to minCapacity when that is more.
		if (minCapacity > elementData.length)
			elementData = Arrays.copyOf(elementData, Math.max(minCapacity, elementData.length + (elementData.length >> 1)));
	}

	/**
	 * Elements added by growing start out as the default value.
	 */
	public void setSize(int newSize)
	{
		ensureCapacity(newSize);
		if (newSize > size)
			Arrays.fill(elementData, size, newSize, false);
		size = newSize;
	}
}
