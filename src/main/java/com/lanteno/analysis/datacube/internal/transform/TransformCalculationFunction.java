package com.lanteno.analysis.datacube.internal.transform;

import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.util.Map;

/**
 * Provides functionality for calculating new data column based on the existing matrix data.
 *
 */
public interface TransformCalculationFunction<T> {

	/**
	 * Computes the value for one row from the matrices held in the map.
	 */
	public T calculate(int row, Map<String, Matrix> matrixMap);
}
