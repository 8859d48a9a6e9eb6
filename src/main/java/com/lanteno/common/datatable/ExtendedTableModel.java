/*
 * Swing table model that can also supply a cell renderer and a header renderer for each column.
 */
package com.lanteno.common.datatable;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public interface ExtendedTableModel extends TableModel{

    TableCellRenderer getRenderer(int columnIndex);

    TableCellRenderer getHeaderRenderer(int columnIndex);
}
