/*
 * Adapts a BasicDataTable to the preview-capable DataChangeSupportTableModel by forwarding column
 * names, counts and cell values to the wrapped table.
 */
package com.lanteno.common.datatable;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

public class BasicDataTableUIModel extends DataChangeSupportTableModel{
    protected BasicDataTable dataTable;

    public BasicDataTableUIModel(BasicDataTable dataTable){
        this.dataTable = dataTable;
    }

    @Override
    public String getColumnName(int column) {
        return dataTable.getColumn(column).getName();
    }

    @Override
    public int getDataRowCount() {
        return dataTable.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return dataTable.getColumnCount();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return dataTable.getValueAt(rowIndex, columnIndex);
    }
}
