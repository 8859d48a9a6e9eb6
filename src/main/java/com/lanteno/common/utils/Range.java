/*
 * Holds a public Min and Max pair, set directly or from the extremes of a double, int or float
 * array, with a width, an int clamp and a copy method.
 */
package com.lanteno.common.utils;

import com.lanteno.common.utils.arraylist.DoubleArray;
import com.lanteno.common.utils.arraylist.FloatArray;
import com.lanteno.common.utils.arraylist.IntArray;

public final class Range {
	public double Min = 0;
	public double Max = 0;

	public double getWidth(){
		return Max - Min;
	}

	public Range(){
		
	}
	
	
	/**
	 * creates Range from double[]
	 * @param arr
	 */
	public Range(double[] arr) {
		// A null or empty array yields 0 to 0, so getWidth returns zero.
		if (arr == null || arr.length==0){
			this.Min = 0;
			this.Max = 0;
		}else {
			double[] minMax = DoubleArray.getMinMax(arr);
			this.Min = minMax[0];
			this.Max = minMax[1];
		}
	}
	
	/**
	 * creates Range from int[]
	 * @param arr
	 */
	public Range(int[] arr) {
		if (arr == null || arr.length==0){
			this.Min = 0;
			this.Max = 0;
		}else{
			double[] minMax = IntArray.getMinMax(arr);
			this.Min = minMax[0];
			this.Max = minMax[1];
		}
	}
	
	/**
	 * creates Range from float[]
	 * @param arr
	 */
	public Range(float[] arr) {
		if (arr == null || arr.length ==0 ){
			this.Min = 0;
			this.Max = 0;
		}else{
			double[] minMax = FloatArray.getMinMax(arr);
			this.Min = minMax[0];
			this.Max = minMax[1];
		}
	}
	public Range(double minVal, double maxVal) {
		this.Min = minVal;
		this.Max = maxVal;
	}
	
	public Range(float minVal, float maxVal){
		this.Min = minVal;
		this.Max = maxVal;
	}

	public int Clamp(final double value) {
		// Clamps into [Min, Max] and then truncates toward zero: with 0 to 10, 12.7 gives 10 and
		// 3.9 gives 3, and with -5 to 5, -2.5 gives -2.
		return (int) (((value < this.Min) ? this.Min
				: ((value > this.Max) ? this.Max : value)));
	}

	@Override
	public Range clone() {
		Range varCopy = new Range();
		varCopy.Min = this.Min;
		varCopy.Max = this.Max;
		return varCopy;
	}
}
