/*
 * The two extraction modes; ChartRequest stores one and may leave it null.
 */
package com.lanteno.computations.api;

public enum ExtractionType {
    SUMMED,
    AVERAGE
}
