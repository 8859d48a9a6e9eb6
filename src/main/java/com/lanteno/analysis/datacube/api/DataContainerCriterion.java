/*
 * Holds one fixed test of an annotation column's data against a value, for use in the criterion
 * sets of a DataContainerQuery; the column, the value and the comparison are set once, at
 * construction.
 */
package com.lanteno.analysis.datacube.api;

/**
 * Compares the data of an annotation column, named by columnName, with value.
 */
public class DataContainerCriterion {

    /**
     * Says whether a cell must equal the value or must differ from it.
     */
    public enum CompareCriterion {
        EQUALS, NOT_EQUALS
    }

    private final String columnName;
    private final Object value;
    private final CompareCriterion criterion;

    public DataContainerCriterion(String columnName, Object value, CompareCriterion criterion) {
        this.columnName = columnName;
        this.value = value;
        this.criterion = criterion;
    }

    public String getColumnName() {
        return columnName;
    }

    public Object getValue() {
        return value;
    }

    public CompareCriterion getCriterion() {
        return criterion;
    }
}
