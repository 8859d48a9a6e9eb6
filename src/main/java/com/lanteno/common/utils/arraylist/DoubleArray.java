package com.lanteno.common.utils.arraylist;

/**
 * Min/max of a primitive double array.
 */
public class DoubleArray
{
	/**
	 * Returns {min, max} of a non-empty array.
	 */
	public static double[] getMinMax(double[] array)
	{
		// An empty array throws ArrayIndexOutOfBoundsException; NaN compares false, so it shows up
		// only when it is first.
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
}
