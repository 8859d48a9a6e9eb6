/*
 * Lists three sort choices: ascending, descending, or left unsorted.
 */
package com.lanteno.analysis.datacube.impl;

public enum SortOrder {
    ASCENDING,
    DESCENDING,
    UNSORTED
}
