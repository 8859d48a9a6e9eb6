/*
 * A Swing table column whose header is a capitalised form of a dotted column name, with visibility
 * and editability flags kept alongside.
 */
package com.lanteno.common.utils.columnset;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class DataTableColumn extends TableColumn {

    public DataTableColumn(int columnIndex, String columnName){
        super(columnIndex);
        this.setDisplayColumnName(columnName);

    }

    /**
     * renderer and editor are class names, instantiated by reflection through a no-argument
     * constructor. If either fails, a null name included, the stack trace is printed and the
     * constructor carries on; a failing renderer also skips the editor, since both share one try.
     */
    public DataTableColumn(int columnIndex, String columnName, boolean isVisible, String renderer,String editor){
        super(columnIndex);

        try {

            this.setCellRenderer((TableCellRenderer)Class.forName(renderer).newInstance());
            this.setCellEditor((TableCellEditor)Class.forName(editor).newInstance());

        } catch (Exception e) {

            e.printStackTrace();
        }
        this.setDisplayColumnName(columnName);
        this.isVisible = isVisible;

    }


    /**
     * Lowercases the name, splits it on dots, skips empty parts and capitalises the first letter
     * of each, joined by spaces: "ORDER.unit_price" becomes "Order Unit_price". A null name throws
     * NullPointerException.
     */
    public void setDisplayColumnName(String columnName){
        String displayColumnName = "";
        String[] terms = columnName.toLowerCase().split("\\.");
        for(String term : terms){
            if (term.isEmpty()) {
                continue;
            }
            displayColumnName+= term.substring(0,1).toUpperCase().concat(term.substring(1,term.length())) + " " ;
        }
        displayColumnName = displayColumnName.trim();
        this.setHeaderValue(displayColumnName);
    }

    public String getDisplayColumnName() {
        return null;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean isVisible) {
        this.isVisible = isVisible;
    }

    private boolean isVisible = true ;
    private boolean isEditable = false ;

    public boolean isEditable() {
        return isEditable;
    }

    public void setEditable(boolean editable) {
        isEditable = editable;
    }
}
