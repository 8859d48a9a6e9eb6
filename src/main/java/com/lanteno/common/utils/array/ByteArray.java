package com.lanteno.common.utils.array;

import java.util.Arrays;

/**
 * Growable array of primitive bytes; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class ByteArray
{
	protected byte[] elementData;
	protected int size;

	public ByteArray()
	{
		elementData = new byte[10];
	}

	public void add(byte element)
	{
		ensureCapacity(size + 1);
		elementData[size++] = element;
	}

	/**
	 * Trimming makes the returned array, which is the backing array itself, exactly size long.
	 */
	public byte[] getArray()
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
