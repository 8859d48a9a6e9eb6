/*
 * Carries what a data cube view needs: 2D matrices keyed by name, min/max statistics keyed by
 * name, raw row and column descriptor lists, the sheet to show, a total row count and the list of
 * available matrices. The public constructor sets every field except ignoreSorting, which stays
 * false until its setter is called. After construction only rowsInfo, data and ignoreSorting can
 * change. The package-private no-argument constructor leaves every field null, false or 0, except
 * availableMatrices, which starts as an empty linked list.
 */
package com.lanteno.common.utils.visualize;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class DataCubeInfo<T> {

    /**
     * The map and its arrays are held by reference, so changes the caller makes to them show
     * through getData.
     */
    private Map<String, T[][]> data;

    private Map<String, MinMaxPairItem> stats;

    private List<String> availableMatrices = Lists.newLinkedList();

    private String sheetToDisplay;

    /**
     * Raw lists: the compiler does not check the element types of the row and column descriptors.
     */
    private List rowsInfo;
    private List columnsInfo;

    private int totalRows;
    private boolean parentDataCube;
    private boolean ignoreSorting;

    public DataCubeInfo(Map<String, T[][]> data, String sheetToDisplay, List rowsInfo, List columnsInfo, Map<String, MinMaxPairItem> stats,
                        int totalRows, List<String> availableMatrices, boolean parentDataCube) {
        this.data = data;
        this.rowsInfo = rowsInfo;
        this.columnsInfo = columnsInfo;
        this.sheetToDisplay = sheetToDisplay;
        this.stats = stats;
        this.totalRows = totalRows;
        // Replaces the default empty list with the caller's list, which may be null.
        this.availableMatrices = availableMatrices;
        this.parentDataCube = parentDataCube;
    }

    DataCubeInfo() {
    }

    public Map<String, T[][]> getData() {
        return data;
    }

    public List getRowsInfo() {
        return rowsInfo;
    }

    public List getColumnsInfo() {
        return columnsInfo;
    }

    public String getSheetToDisplay() {
        return sheetToDisplay;
    }

    public Map<String, MinMaxPairItem> getStats() {
        return stats;
    }

    public int getTotalRows() {
        return totalRows;
    }

    public List<String> getAvailableMatrices() {
        return availableMatrices;
    }

    public boolean isParentDataCube() {
        return parentDataCube;
    }

    public void setRowsInfo(List rowsInfo) {
        this.rowsInfo = rowsInfo;
    }

    public void setData(Map<String, T[][]> data) {
        this.data = data;
    }

    public boolean isIgnoreSorting() {
        return ignoreSorting;
    }

    public void setIgnoreSorting(boolean ignoreSorting) {
        this.ignoreSorting = ignoreSorting;
    }
}
