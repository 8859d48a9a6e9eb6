package com.lanteno.analysis.datacube;

import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.LineDataType;

import java.util.List;

import org.joda.primitives.list.PrimitiveList;

/**
 * Column-oriented table of annotations: the rows or the columns of a {@link DataCube}.
 * {@link com.lanteno.analysis.datacube.internal.impl.BasicDataTable} is the basic implementation.
 *
 * @param <T> annotation entity type
 */
public interface DataContainer<T extends AnnotationEntity> {

    List<DataColumn> getDataColumns();

    /**
     * The columns without the ID column.
     */
    List<DataColumn> getDataOnlyColumns();

    void setDataColumns(List<DataColumn> dataColumns);

    int getColumnCount();

    /**
     * Number of entities; in a cube's columns container this equals the cube's column count.
     */
    int getRowCount();

    DataColumn getColumn(String name);

    int getColumnIndex(String name);

    DataColumn getColumn(int columnIndex);

    DataColumn addColumn(DataColumn column);

    DataColumn getColumn(int columnIndex, String columnName, PrimitiveList array);

    DataColumn addColumn(String columnName, PrimitiveList array);

    void addEntity(T entity);

    void setEntityAt(T entity, int row);

    void insertEntityAt(T entity, int row);

    void removeEntityAt(int row);

    T getEntity(int row);

    List<T> getEntities();

    Object getValueAt(int row, int column);

    Object getValueAt(int row, String columnName);

    void setValueAt(Object value, int row, int column);

    boolean hasColumn(String columnName);

    Class<?> getColumnClass(int index);

    Class<?> getColumnClass(String name);

    /**
     * @return the row index of the given ID, or null when the ID is absent.
     */
    Integer getIndexForId(long id);

    /**
     * @return a new container with only the rows of the given IDs, in that order.
     */
    DataContainer trim(List<Long> ids);

    /**
     * Indices are row positions, unlike trim, which takes IDs.
     */
    DataContainer trimByIndices(Integer[] indices);

    DataContainer trimByIndices(List<Integer> indices);

    /**
     * @return true when the IDs are in ascending order.
     */
    boolean isSorted();

    /**
     * @return a clone sorted by IDs.
     */
    DataContainer<T> sort();

    /**
     * Reorders the rows so that new row i is old row newOrder[i].
     */
    void sort(int[] newOrder);

    /**
     * When false, DataCube.isSorted treats this container as sorted.
     */
    boolean hasIdColumn();

    PrimitiveList<Long> getIdColumnData();

    void setDataType(LineDataType type);

    LineDataType getDataType();

    /**
     * DataCube.clone relies on this to copy rows and columns apart from the source.
     */
    DataContainer<T> clone() throws CloneNotSupportedException;

    void collectColumnStatistics();
}
