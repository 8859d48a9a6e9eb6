/*
 * Exposes a DataContainer as a read/write Swing table model with no column-specific renderers.
 * Column name, class and editability come from the container's column objects. Cell reads go
 * through each column's data list, and writes are delegated to the container's own setValueAt.
 */
package com.lanteno.common.datatable;

import com.lanteno.analysis.datacube.DataContainer;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

public class DataContainerTableModel extends AbstractTableModel implements ExtendedTableModel{

    protected final DataContainer dataContainer;

    public DataContainerTableModel(DataContainer dataContainer) {
        this.dataContainer = dataContainer;
    }

    @Override
    public TableCellRenderer getRenderer(int columnIndex) {
        return null;
    }

    @Override
    public TableCellRenderer getHeaderRenderer(int columnIndex) {
        return null;
    }

    @Override
    public int getRowCount() {
        return dataContainer.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return dataContainer.getColumnCount();
    }

    @Override
    public String getColumnName(int columnIndex) {
        return dataContainer.getColumn(columnIndex).getName();
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return dataContainer.getColumn(columnIndex).getDataClass();
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return dataContainer.getColumn(columnIndex).isEditable();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Reads go column first, then by row within that column's data list.
        return dataContainer.getColumn(columnIndex).getData().get(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        dataContainer.setValueAt(aValue, rowIndex, columnIndex);
    }
}
