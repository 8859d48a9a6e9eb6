/*
 * Keeps row ids in a long list exposed as column 0, while data columns live in the inherited
 * dataColumns list at position index minus one. The row count is the size of the id list, so each
 * data column is expected to hold that many elements. Id lookups use binary search while
 * isInSortedState is true and a linear scan otherwise. Each method that writes ids either
 * recomputes that flag from the whole list or calls idsListChanged to check the changed slot
 * against its neighbours.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.collect.ImmutableList;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.common.utils.Record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Table that acts like DataContainer with additional column for identifiers of rows, those are stored in a list of
 * longs. This class provides additional checks to ensure that additional column data is valid, but getColumn returns
 * that identity column as a normal DataColumn object.
 *
 * <code>setColumn()</code> method allows to replace id column by another column with the same type.
 *
 * @param <T> annotation entity type
 */
public class IdentityBasicDataTable<T extends AnnotationEntity> extends BasicDataTable<T> {

    /**
     * Marks the id column in columnMap and in setDataColumns; a column passed with this name is
     * taken as the id column.
     */
    public static final String ID_COLUMN_NAME = "ID_COLUMN";

    private static final long serialVersionUID = 2L;
    /**
     * Initially the table is considered sorted; the state is updated when ids change
     */
    protected boolean isInSortedState = true;
    /**
     * Shared with idColumn: the constructors and setIdColumnData give the column this same list,
     * so writes through either are seen by both.
     */
    private PrimitiveList<Long> idColumnData = new ArrayLongList();
    //Others are in DataContainer
    private DataColumn idColumn;

    /**
     * Copies the ids, registers the id column at index 0 and sets the flag from a full check of
     * the ids.
     */
    public IdentityBasicDataTable(List<Long> ids) {
        this.idColumnData.addAll(ids);
        //hope none other has this name
        this.idColumn = new DataColumn(0, ID_COLUMN_NAME, getIdColumnData());
        columnMap.put(ID_COLUMN_NAME, idColumn);
        updateSortedState(isListSorted(ids));
    }

    public IdentityBasicDataTable() {
        this.idColumn = new DataColumn(0, ID_COLUMN_NAME, getIdColumnData());
        columnMap.put(ID_COLUMN_NAME, idColumn);
    }

    @Override
    public PrimitiveList<Long> getIdColumnData() {
        return this.idColumnData;
    }

    private void setIdColumnData(DataColumn dataColumn) {
        // The incoming column must hold an ArrayLongList or the cast fails; its ids are copied
        // into the existing list, and the column is then pointed at that list so field and column
        // stay one object.
        ArrayLongList newIds = (ArrayLongList) dataColumn.getData();

        idColumnData.clear();
        idColumnData.addAll(newIds);
        idColumn = dataColumn;
        idColumn.setData(idColumnData);
        updateSortedState(isListSorted(newIds));
    }

    @Override
    public Integer getIndexForId(long id) {
        final ArrayLongList idColumnData = (ArrayLongList) getIdColumnData();
        if (isInSortedState) {
            // Binary search is only correct while the flag is true; a negative result means the id
            // is absent and maps to null.
            int i = Arrays.binarySearch(idColumnData.getLongArray(), id);
            return (i >= 0) ? i : null;
        } else {
            int i = idColumnData.indexOf(id);//It can be very long cycle
            return (i >= 0) ? i : null;
        }
    }

    @Override
    public DataColumn addColumn(String columnName, PrimitiveList array) {
        // The new column's index is one past the last data column, since index 0 is the id column.
        return addColumn(getColumn(dataColumns.size() + 1, columnName, array));
    }

    @Override
    public DataColumn addColumn(DataColumn column) {
        // The size check applies only once a data column exists, because the count includes the id
        // column; the first data column is accepted at any size. Example: with two 10-row data
        // columns, adding a 9-element column throws.
        if (getColumnCount() > 1 && getColumn(1).size() != column.size()) {
            //use getColumn(1) to get data column size expected (column 0 is not a data column)
            int expectedDataColumnSize = getColumn(1).size();
            throw new UnsupportedOperationException(
                    "The dataset column " + column.getName() + " (" + getColumnCount() + ")" +
                            " has " + column.size() + " elements when the dataset " + expectedDataColumnSize
            );
        }
        column.setIndex(dataColumns.size() + 1); //One because of id column
        dataColumns.add(column);
        columnMap.put(column.getName(), column);
        return column;
    }

    @Override
    public List<DataColumn> getDataColumns() {
        // The id column comes first, so list positions match getColumn indices.
        return ImmutableList.<DataColumn>builder()
                .add(idColumn)
                .addAll(super.getDataColumns())
                .build();

    }

    @Override
    public void setDataColumns(List rawColumns) {
        if (rawColumns == null) {
            throw new IllegalArgumentException("DataColumns must not be null");
        }
        @SuppressWarnings("unchecked")
        List<DataColumn> convertedColumns = (List<DataColumn>) rawColumns;
        // Both collections are rebuilt from the given list: an entry named ID_COLUMN_NAME replaces
        // the id data and the rest become data columns in list order.
        dataColumns.clear();
        columnMap.clear();
        for (DataColumn dataColumn : convertedColumns) {
            if (ID_COLUMN_NAME.equals(dataColumn.getName())) {
                setIdColumnData(dataColumn);
            } else {
                dataColumns.add(dataColumn);
            }
            columnMap.put(dataColumn.getName(), dataColumn);
        }
    }

    @Override
    public DataColumn getColumn(int columnIndex) {
        if (0 == columnIndex) {
            return idColumn;
        }
        // Data column n sits at dataColumns position n - 1.
        return dataColumns.get(columnIndex - 1);
    }

    @Override
    public DataColumn getColumn(String name) {
        if (ID_COLUMN_NAME.equals(name)) {
            return idColumn;
        }
        return super.getColumn(name);
    }

    @Override
    public int getColumnIndex(String name) {
        if (ID_COLUMN_NAME.equals(name)) {
            return 0;
        }
        return super.getColumnIndex(name);
    }


    @Override
    public List<DataColumn> getDataOnlyColumns() {
        return ImmutableList.copyOf(super.getDataColumns());
    }

    public final int getDataOnlyColumnCount() {
        return getDataOnlyColumns() != null ? getDataOnlyColumns().size() : 0;
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount() + 1;
    }

    @Override
    public int getRowCount() {
        return idColumnData.size();
    }

    /**
     * This DataContainer allows adding the new element ONLY as Record with all elements
     */
    public void addRecord(Record record) {
        // The record size must equal the full column count from getDataColumns, which includes the
        // id column.
        if (record.size() != getDataColumns().size()) {
            throw new IllegalArgumentException(
                    "The record being added has a different number of columns than the dataset. " +
                            "Expected: " + getDataColumns().size() + ". Got: " + record.size()
            );
        }
        // The id goes into the id list and each data value into columns 1, 2, and so on, in the
        // order of record.getData().
        idColumnData.add(record.getId());
        int columnIndex = 1;//First is id column
        //Column1, Column2, ...
        for (Object item : record.getData()) {
            //noinspection unchecked
            getDataColumns().get(columnIndex++).getData().add(item);
        }
        //the added id may break the sorted order
        idsListChanged(idColumnData.size() - 1, record.getId());
    }

    @Override
    public void addRecord(List record) {
        super.addRecord(record);
        //the added id may break the sorted order
        idsListChanged(idColumnData.size() - 1, idColumnData.get(idColumnData.size() - 1));

    }

    @Override
    public void setRecordAt(List record, int row) {
        super.setRecordAt(record, row);
        idsListChanged(row, idColumnData.get(row));
    }

    @Override
    public void insertRecordAt(List record, int row) {
        super.insertRecordAt(record, row);
        idsListChanged(row, idColumnData.get(row));
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        super.setValueAt(value, row, column);
        // Only column 0 holds ids, so only writes there can affect the sorted flag.
        if (column == 0) {
            idsListChanged(row, (Long) value);
        }
    }

    /**
     * Checks one changed slot: the flag stays true only if the left neighbour is not greater and
     * the right one not smaller. Example: ids [1, 3, 5], slot 1 set to 4 keeps it true; set to 6
     * makes it false since 5 < 6. This never sets the flag back to true; only a full recheck or
     * sort does.
     */
    private void idsListChanged(int index, long value) {
        if (isInSortedState) {
            int i = index - 1;
            int j = index + 1;
            boolean ok1 = true, ok2 = true;
            if (i >= 0) {
                ok1 = idColumnData.get(i) <= value;
            }
            if (j < idColumnData.size()) {
                ok2 = idColumnData.get(j) >= value;
            }
            updateSortedState(ok1 && ok2);
        }
    }

    public void setRecordAt(Record record, int row) {
        if (record.size() != getDataColumns().size()) {
            throw new IllegalArgumentException(
                    "The record being added has a different number of columns than the dataset."
            );
        }

        idColumnData.set(row, record.getId());
        int columnIndex = 1;//First is id column
        //Column1, Column2, ...
        for (Object item : record.getData()) {
            //noinspection unchecked
            getDataColumns().get(columnIndex++).getData().set(row, item);
        }
        idsListChanged(row, record.getId());
    }

    public void insertRecordAt(Record record, int row) {
        if (record.size() != getDataColumns().size()) {
            throw new IllegalArgumentException(
                    "The record being added has a different number of columns than the dataset."
            );
        }

        // Inserting at the same row in the id list and in every data column shifts all later rows
        // together, keeping them aligned.
        idColumnData.add(row, record.getId());
        int columnIndex = 1;//First is id column
        //Column1, Column2, ...
        for (Object item : record.getData()) {
            //noinspection unchecked
            getDataColumns().get(columnIndex++).getData().add(row, item);
        }
        idsListChanged(row, record.getId());
    }

    @Override
    public void removeRecordAt(int row) {
        // The flag is left as it is because removing an element cannot break ascending order.
        this.idColumnData.remove(row);
        for (DataColumn column : getDataOnlyColumns()) {
            column.getData().remove(row);
        }
    }

    /**
     * Allows to replace data at some position. If position is 0 then id column is replaced
     */
    public void setColumn(int column, DataColumn columnData) {
        // For index 0 the id list is refilled in place, so idColumn keeps its object and the flag
        // is recomputed from the new ids; any other index replaces dataColumns entry column - 1.
        if (column == 0) {
            getIdColumnData().clear();
            ArrayLongList newIds = (ArrayLongList) columnData.getData();
            getIdColumnData().addAll(newIds);
            updateSortedState(isListSorted(newIds));
        } else {
            dataColumns.set(column - 1, columnData);
        }
        columnMap.put(columnData.getName(), columnData);

    }

    public final Record getIdentityRecord(int row) {
        // Builds the record from the row's id and its data-only values in column order.
        List<Object> list = new ArrayList<>(getDataOnlyColumnCount());
        for (DataColumn column : getDataOnlyColumns()) {
            list.add(column.getData().get(row));
        }
        return new Record(idColumnData.get(row), list);

    }

    public final Record getIdentityRecord(long id) {
        Integer indexForId = getIndexForId(id);
        return indexForId == null ? null : getIdentityRecord(indexForId);
    }

    @Override
    public DataContainer<T> clone() throws CloneNotSupportedException {
        DataContainer<T> clone = super.clone();
        clone.getIdColumnData().addAll(getIdColumnData());
        // isSorted updates the sorted state from the ids just filled in
        clone.isSorted();
        return clone;
    }

    @Override
    public DataContainer trim(List<Long> ids) {
        DataContainer trimmed = super.trim(ids);
        // Recomputes the flag from the ids the result kept, so it reflects their order whatever
        // the source's state was.
        trimmed.isSorted();
        return trimmed;
    }

    @Override
    public DataContainer trimByIndices(Integer[] indices) {
        DataContainer trimmed = super.trimByIndices(indices);
        trimmed.isSorted();
        return trimmed;
    }

    @Override
    public DataContainer trimByIndices(List<Integer> indices) {
        DataContainer trimmed = super.trimByIndices(indices);
        trimmed.isSorted();
        return trimmed;
    }

    @Override
    public void sort(int[] newOrder) {
        super.sort(newOrder);
        final PrimitiveList<Long> data = getIdColumnData();
        final PrimitiveList<Long> sortedData = sortData(data, newOrder);
        idColumnData = sortedData;
        idColumn.setData(sortedData);
        updateSortedState(true);
    }

    @Override
    protected DataContainer createInstance() {
        return new IdentityBasicDataTable();
    }

    @Override
    public boolean isSorted() {
        // Full scan of the ids that also refreshes the cached flag; clone and the trim methods
        // rely on this side effect.
        boolean sorted = isListSorted(getIdColumnData());
        updateSortedState(sorted);
        return sorted;
    }

    @Override
    public boolean hasIdColumn() {
        return true;
    }

    /**
     * Single place where the flag is written, so a subclass can override it to react when the sort
     * state changes.
     */
    protected void updateSortedState(boolean sorted) {
        isInSortedState = sorted;
    }

}
