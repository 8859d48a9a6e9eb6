package com.lanteno.common.utils.arraylist;

import java.util.Arrays;

/**
 * Growable list of primitive floats; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class FloatArray extends AbstractArray<Float>
{
	private static final long serialVersionUID = 1L;
	protected float[] elementData;

	/**
	 * The given array is used as storage directly.
	 */
	public FloatArray(float[] array)
	{
		elementData = array;
		size = array.length;
	}

	/**
	 * Returns {min, max} of a non-empty array.
	 */
	public static double[] getMinMax(float[] array)
	{
		// An empty array throws ArrayIndexOutOfBoundsException; NaN compares false, so it shows up
		// only when it is first.
		float min = array[0];
		float max = array[0];
		for (float value : array)
		{
			if (value < min)
				min = value;
			if (value > max)
				max = value;
		}
		// Widening float to double is exact.
		return new double[] { min, max };
	}

	@Override
	public Float get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	public boolean add(float e)
	{
		addAt(size, e);
		return true;
	}

	/**
	 * Example: growth takes size 4 to 6, size 1 to 2 and size 0 to 1.
	 */
	public void addAt(int index, float element)
	{
		rangeCheckForAdd(index);
		// modCount lets AbstractList iterators detect the change and fail.
		modCount++;
		// Grows by half, or by one when the array is empty.
		if (size == elementData.length)
			elementData = Arrays.copyOf(elementData, size + Math.max(1, size >> 1));
		System.arraycopy(elementData, index, elementData, index + 1, size - index);
		elementData[index] = element;
		size++;
	}

	public float removeAt(int index)
	{
		rangeCheck(index);
		modCount++;
		float oldValue = elementData[index];
		// The old last slot keeps a value past size that is never read.
		System.arraycopy(elementData, index + 1, elementData, index, size - index - 1);
		size--;
		return oldValue;
	}

	/**
	 * If several elements equal the maximum, the first one's index is returned; -1 when empty.
	 */
	public int maxElementIndex()
	{
		int max = size > 0 ? 0 : -1;
		for (int i = 1; i < size; i++)
			if (elementData[i] > elementData[max])
				max = i;
		return max;
	}

	public float[] getArray()
	{
		// Trimming makes the returned array length equal to size.
		if (size < elementData.length)
			elementData = Arrays.copyOf(elementData, size);
		// The caller shares this array until growth replaces it.
		return elementData;
	}

	@Override
	public int[] sort()
	{
		// Only the first size values are passed, so spare capacity takes no part in the order.
		return com.lanteno.common.utils.array.FloatArray.sort(Arrays.copyOf(elementData, size));
	}
}
