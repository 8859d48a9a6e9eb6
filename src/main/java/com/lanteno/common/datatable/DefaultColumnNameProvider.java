/*
 * Names a column by its sheet name, a space and its index, for example "Plasma 3".
 */
package com.lanteno.common.datatable;

public class DefaultColumnNameProvider implements ColumnNameProvider {
    @Override
    public String columnName(String sheetName, int columnIndex) {
        return sheetName + " " + columnIndex;
    }
}
