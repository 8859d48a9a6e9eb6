/*
 * Base Swing table model that starts in a one-row preview and keeps the attached JTable's row and
 * column selection across each data change. It can also merge bursts of change requests through a
 * short timer. Subclasses supply the real row count and may call scheduleTableDataChanged to ask
 * for a delayed refresh. showAll switches the view to the full data.
 */
package com.lanteno.common.datatable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

public abstract class DataChangeSupportTableModel extends AbstractTableModel{

    private boolean showPreview = true;

    public void showAll(){
        showPreview = false;
        fireTableDataChanged();
    }

    public abstract int getDataRowCount();


    @Override
    public int getRowCount() {
        return showPreview?1:getDataRowCount();
    }


    /**
     * Stopping itself on the first tick makes the timer one-shot, so it fires once, 100 ms after
     * the last restart.
     */
    private final Timer timer = new Timer(100, new ActionListener() {
        public void actionPerformed(final ActionEvent e) {
            timer.stop();
            fireTableDataChanged();
        }
    });

    private JTable table;

    public JTable getTable() {
        return table;
    }

    public void setTable(JTable table) {
        this.table = table;
        if(table!=null){
            customizeTable(table);
        }
    }

    @Override
    public final void fireTableDataChanged() {
        timer.stop();
        if(table==null){
            return;
        }
        // keep the current selection across the data change
        int[] selectedRows = table.getSelectedRows();
        int[] selectedColumns = table.getSelectedColumns();
        super.fireTableDataChanged();
        for(int i:selectedRows){
            // Indices past the new row count are dropped instead of being passed to the selection
            // model.
            if(i< table.getRowCount()){
                table.addRowSelectionInterval(i,i);
            }
        }
        for(int i:selectedColumns){
            if(i<table.getColumnCount()){
                table.addColumnSelectionInterval(i,i);
            }
        }
    }

    protected void customizeTable(JTable table){
    }

    protected void scheduleTableDataChanged(){
        // restart resets the 100 ms delay, so calls that come closer together than that keep
        // postponing one refresh.
        timer.restart();
    }
}
