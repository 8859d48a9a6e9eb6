/*
 * A view of one row in a BasicDataTable. It stores only the table and row index and reads each
 * value from the column lists on demand, so it reflects later changes to those lists.
 */
package com.lanteno.common.utils.columnset;

import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.util.ListIterator;

public class DataTableRecord {

    public final int getRow() {
        return row;
    }

    private void setRow(int value) {
        row = value;
    }

    private int row;

    private BasicDataTable table;

    public final BasicDataTable getTable() {
        return table;
    }

    private void setTable(BasicDataTable value) {
        table = value;
    }


    public DataTableRecord(BasicDataTable table, int row) {
        this.setRow(row);
        this.setTable(table);
    }

    /**
     * The row is not range-checked here; an index past the column's length fails inside the list's
     * get.
     */
    public final Object getItem(String columnName) {
        return this.getTable().getColumn(columnName).getData().get(this.row);
    }

    public final Object getItem(int column) {
        return this.getTable().getColumn(column).getData().get(this.row);
    }

    @Override
    public String toString() {

        StringBuilder b = new StringBuilder();

        // Walks the header and record views in step and formats each pair as name:"value" followed
        // by ", ", so the result ends with a trailing separator.
        ListIterator header = this.getTable().getHeaderView();
        ListIterator record = this.getTable().getRecordView(row);
        while (header.hasNext()) {

            b.append(String.format("%1$s:\"%2$s\", ", header.next(), record.next()));

        }

        return b.toString();

    }
}
