/*
 * Strategy that names a column from its source sheet and its index.
 */
package com.lanteno.common.datatable;

public interface ColumnNameProvider {

    String columnName(String sheetName, int columnIndex);
}
