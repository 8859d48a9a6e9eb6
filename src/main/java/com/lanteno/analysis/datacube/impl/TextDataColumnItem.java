/*
 * Pairs a DataColumn with a Guava Function that maps a String to an Object. Both fields are
 * public, final and set only by the constructor, so the pair cannot be rebound after creation.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Function;
import com.lanteno.analysis.datacube.internal.DataColumn;

public class TextDataColumnItem {
    public final DataColumn dataColumn;
    public final Function<String, Object> transformerToInitialType;

    public TextDataColumnItem(DataColumn dataColumn, Function<String, Object> transformerToInitialType) {
        this.dataColumn = dataColumn;
        this.transformerToInitialType = transformerToInitialType;
    }
}
