package com.lanteno.common.utils.array;

import java.util.Arrays;

/**
 * Growable array of primitive doubles; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class DoubleArray
{
	protected double[] elementData;
	protected int size;

	public DoubleArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Illegal Capacity: " + initialCapacity);
		elementData = new double[initialCapacity];
	}

	/**
	 * Index of the last element not above value in the ascending array; -1 when value lies below
	 * the first element.
	 */
	public static int getClosestIndexLeft(double[] array, double value)
	{
		int index = Arrays.binarySearch(array, value);
		return index >= 0 ? index : -index - 2;
	}

	public void add(double element)
	{
		ensureCapacity(size + 1);
		elementData[size++] = element;
	}

	/**
	 * Trimming makes the returned array, which is the backing array itself, exactly size long.
	 */
	public double[] getArray()
	{
		trimToSize();
		return elementData;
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
}
