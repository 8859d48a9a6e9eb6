/*
 * Defines four fixed row-aggregation levels, from protein down to feature.
 */
package com.lanteno.msexplorer.proteinsearch.common.datacube;

public enum RowAggregation {
    PROTEIN, PEPTIDE, ISOTOPE_GROUP, FEATURE
}
