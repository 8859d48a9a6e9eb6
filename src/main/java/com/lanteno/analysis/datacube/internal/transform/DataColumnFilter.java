package com.lanteno.analysis.datacube.internal.transform;

import com.lanteno.analysis.datacube.internal.AnnotationEntity;

import org.joda.primitives.list.PrimitiveList;

/**
 * Allows filtering data columns that should be skipped from data cube transformation.
 */
public interface DataColumnFilter<T extends AnnotationEntity> {

	/**
	 * Allows filtering data columns that should be skipped from data cube transformation.
	 * @return false if column should be excluded from transformation
	 */
	boolean accept(PrimitiveList data, String description, T anotationEntity);
}
