package com.lanteno.common.utils.arraylist;

import java.util.Arrays;

/**
 * Growable list of primitive doubles; only the first size slots of elementData are valid, and the
 * rest is spare capacity.
 */
public class DoubleArray extends AbstractArray<Double>
{
	private static final long serialVersionUID = 1L;
	protected double[] elementData;

	/**
	 * The given array is used as storage directly.
	 */
	public DoubleArray(double[] array)
	{
		elementData = array;
		size = array.length;
	}

	/**
	 * Returns {min, max} of a non-empty array.
	 */
	public static double[] getMinMax(double[] array)
	{
		double min = array[0];
		double max = array[0];
		for (double value : array)
		{
			if (value < min)
				min = value;
			if (value > max)
				max = value;
		}
		return new double[] { min, max };
	}

	@Override
	public Double get(int index)
	{
		rangeCheck(index);
		return elementData[index];
	}

	@Override
	public int[] sort()
	{
		return com.lanteno.common.utils.array.DoubleArray.sort(Arrays.copyOf(elementData, size));
	}
}
