/*
 * Abstract hook turning the cell of a BasicDataTable at a row and column index into a String.
 */
package com.lanteno.analysis.datacube.impl;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

public abstract class TableStringConverter {

    public abstract String toString(BasicDataTable table, int rowIndex, int columnIndex);

}
