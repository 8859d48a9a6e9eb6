package com.lanteno.common.utils.arraylist;

/**
 * Min/max of a primitive int array.
 */
public class IntArray
{
	/**
	 * Returns {min, max} of a non-empty array.
	 */
	public static double[] getMinMax(int[] array)
	{
		// Every int converts to double exactly; an empty array throws
		// ArrayIndexOutOfBoundsException.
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
}
