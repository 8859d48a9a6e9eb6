package com.lanteno.analysis.datacube;

import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.LineDataType;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Named matrices (sheets) of the same shape over two annotation containers: one row of
 * annotations per matrix row (rowsInfo) and one per matrix column (columnsInfo).
 *
 * @param <R> annotation entity type of the rows
 * @param <C> annotation entity type of the columns
 */
public class DataCube<R extends AnnotationEntity, C extends AnnotationEntity> implements Cloneable {

    private final String name;
    private final DataContainer<R> rowsInfo;
    private final DataContainer<C> columnsInfo;
    /**
     * Sheets by name, in the order they were added.
     */
    final Map<String, Matrix> dataSheets = Maps.newLinkedHashMap();
    /**
     * Sorted by name; setAttributes swaps in the caller's map itself.
     */
    private SortedMap<String, Serializable> attributes = Maps.newTreeMap();
    private LineDataType rowsDataType;
    private LineDataType columnsDataType;
    /**
     * The order in which the rows are shown; null when there is none.
     */
    private int[] viewIndexes;
    /**
     * Cubes made in memory take the latest format; setDataCubeVersion overrides it.
     */
    private DataCubeVersion dataCubeVersion = DataCubeVersion.createLatest();

    protected DataCube(String name, DataContainer<R> rowsInfo, DataContainer<C> columnsInfo) {
        this.name = name;
        this.rowsInfo = rowsInfo;
        this.columnsInfo = columnsInfo;
    }

    public static <R extends AnnotationEntity, C extends AnnotationEntity> DataCube<R, C> createDataCube(
            String name, DataContainer<R> rowsInfo, DataContainer<C> columnsInfo) {
        return new DataCube<>(name, rowsInfo, columnsInfo);
    }

    public String getName() {
        return name;
    }

    public DataContainer<R> getRowsInfo() {
        return rowsInfo;
    }

    public DataContainer<C> getColumnsInfo() {
        return columnsInfo;
    }

    public Map<String, Matrix> getDataSheets() {
        return dataSheets;
    }

    /**
     * Same live map as getDataSheets; changes through either reach this cube.
     */
    public Map<String, Matrix> getRawSheets() {
        return dataSheets;
    }

    public Matrix getSheet(String sheetName) {
        return dataSheets.get(sheetName);
    }

    public Set<String> getSheetNames() {
        return dataSheets.keySet();
    }

    public Collection<Matrix> getSheetMatrix() {
        return dataSheets.values();
    }

    /**
     * An existing name is replaced in place and keeps its position in the sheet order.
     */
    public void addSheet(String sheetName, Matrix matrix) {
        dataSheets.put(sheetName, matrix);
    }

    public LineDataType getRowsDataType() {
        return rowsDataType;
    }

    public void setRowsDataType(LineDataType rowsDataType) {
        this.rowsDataType = rowsDataType;
    }

    public LineDataType getColumnsDataType() {
        return columnsDataType;
    }

    public void setColumnsDataType(LineDataType columnsDataType) {
        this.columnsDataType = columnsDataType;
    }

    public SortedMap<String, Serializable> getAttributes() {
        return attributes;
    }

    public void setAttributes(SortedMap<String, Serializable> attributes) {
        this.attributes = attributes;
    }

    public void setAttribute(String attributeName, Serializable value) {
        attributes.put(attributeName, value);
    }

    public void removeAttribute(String attributeName) {
        attributes.remove(attributeName);
    }

    /**
     * Returns the held array, not a copy; writes to it change this cube.
     */
    public int[] getViewIndexes() {
        return viewIndexes;
    }

    public void setViewIndexes(int[] viewIndexes) {
        this.viewIndexes = viewIndexes;
    }

    public int getRowCount() {
        // A null container counts as 0.
        return rowsInfo == null ? 0 : rowsInfo.getRowCount();
    }

    /**
     * The columns container has one entity per cube column, so its row count is the cube's column
     * count: 5 entities give 5 columns.
     */
    public int getColumnCount() {
        return columnsInfo == null ? 0 : columnsInfo.getRowCount();
    }

    public DataCubeVersion getDataCubeVersion() {
        return dataCubeVersion;
    }

    public void setDataCubeVersion(DataCubeVersion dataCubeVersion) {
        this.dataCubeVersion = dataCubeVersion;
    }

    /**
     * @return true when the rows and the columns that have IDs are in ascending ID order.
     */
    public boolean isSorted() {
        return isSorted(rowsInfo) && isSorted(columnsInfo);
    }

    private static boolean isSorted(DataContainer container) {
        // A missing container, or one without an ID column, has no order to break, so it counts as
        // sorted.
        return container == null || !container.hasIdColumn() || container.isSorted();
    }

    /**
     * Copies the annotation containers and the sheets, so changes to the clone leave this cube as
     * it is.
     */
    @Override
    public DataCube<R, C> clone() throws CloneNotSupportedException {
        super.clone();
        // Null containers stay null; others are cloned so row edits stay separate.
        DataCube<R, C> clone = createDataCube(name, rowsInfo == null ? null : rowsInfo.clone(),
                columnsInfo == null ? null : columnsInfo.clone());
        for (Map.Entry<String, Matrix> sheet : dataSheets.entrySet()) {
            clone.addSheet(sheet.getKey(), sheet.getValue().clone());
        }
        // The clone has its own map, but the attribute values are shared, not copied.
        clone.attributes.putAll(attributes);
        clone.rowsDataType = rowsDataType;
        clone.columnsDataType = columnsDataType;
        // Copied so reordering one cube's view leaves the other alone.
        clone.viewIndexes = viewIndexes == null ? null : viewIndexes.clone();
        // The version object is shared by both cubes.
        clone.dataCubeVersion = dataCubeVersion;
        return clone;
    }
}
