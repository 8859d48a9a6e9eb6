/*
 * Names columns from a fixed array by index alone and ignores the sheet name.
 */
package com.lanteno.common.datatable;

public class PredefinedNamesProvider implements ColumnNameProvider {
    private final String[] names;

    public PredefinedNamesProvider(String[] names) {
        this.names = names;
    }

    @Override
    public String columnName(String sheetName, int columnIndex) {
        // An index at or past names.length throws ArrayIndexOutOfBoundsException.
        return names[columnIndex];
    }
}
