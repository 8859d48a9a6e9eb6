package com.lanteno.common.utils.arraylist;

import java.util.Arrays;

/**
 * Growable list of primitive ints; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class IntArray extends AbstractArray<Integer>
{
	private static final long serialVersionUID = 1L;
	protected int[] elementData;

	/**
	 * The given array is used as storage directly.
	 */
	public IntArray(int[] array)
	{
		elementData = array;
		size = array.length;
	}

	/**
	 * Returns {min, max} of a non-empty array.
	 */
	public static double[] getMinMax(int[] array)
	{
		int min = array[0];
		int max = array[0];
		for (int value : array)
		{
			if (value < min)
				min = value;
			if (value > max)
				max = value;
		}
		return new double[] { min, max };
	}

	@Override
	public Integer get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	@Override
	public int[] sort()
	{
		return com.lanteno.common.utils.array.IntArray.sort(Arrays.copyOf(elementData, size));
	}
}
