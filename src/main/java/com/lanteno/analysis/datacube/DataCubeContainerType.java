package com.lanteno.analysis.datacube;

/**
 * The annotation container of a data cube: its rows or its columns.
 */
public enum DataCubeContainerType {
    /**
     * ROWS means the cube's rowsInfo, COLUMNS its columnsInfo.
     */
    ROWS, COLUMNS
}
