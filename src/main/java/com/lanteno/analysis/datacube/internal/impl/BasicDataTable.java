package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.LineDataType;
import com.lanteno.utils.PrimitiveLists;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;

import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

/**
 * Basic column-oriented data table whose columns hold their data in PrimitiveLists. All columns must have the same length.
 * Entity-based operations are not supported by this implementation.
 */
public class BasicDataTable<T extends AnnotationEntity> implements DataContainer<T>, Serializable, Iterable, Cloneable {
	private static final Logger LOGGER = Logger.getLogger(BasicDataTable.class);
	public static final String INCORRECT_NUMBER_OF_COLUMNS_ERROR_MSG = "The record being added has a different number of columns than the dataset.";
	@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
	protected List<DataColumn> dataColumns = Lists.newLinkedList();
	@SuppressWarnings({"MismatchedQueryAndUpdateOfCollection"})
	protected Map<String, DataColumn> columnMap = new HashMap<>();
	private LineDataType dataType = LineDataType.Features;

	private static final long serialVersionUID = 1L;

	/**
	 * Gets the dataColumns.
	 *
	 * @return a list of all columns with meta data as well as data
	 */
	@Override
	public List<DataColumn> getDataColumns() {
		//noinspection unchecked
		return dataColumns;
	}


	@Override
	public List<DataColumn> getDataOnlyColumns() {
		return dataColumns;
	}

	/**
	 * Sets the Data Columns. The given columns replace the current ones and are indexed by name.
	 *
	 * @param dataColumns the data columns
	 */
	@Override
	public void setDataColumns(List<DataColumn> dataColumns) {
		if (dataColumns == null) {
			throw new IllegalArgumentException("DataColumns must not be null");
		}
		this.dataColumns.clear();
		this.dataColumns.addAll(dataColumns);
		this.columnMap.clear();
		for (DataColumn dataColumn : dataColumns) {
			this.columnMap.put(dataColumn.getName(), dataColumn);
		}
	}

	/**
	 * Gets the column count of the table. The columns must all be the same length.
	 *
	 * @return the column count.
	 */
	@Override
	public int getColumnCount() {
		return dataColumns != null ? dataColumns.size() : 0;
	}

	/**
	 * Gets the row count of the table, taken from the first column. The columns must all be the same length.
	 *
	 * @return the row count.
	 */
	@Override
	public int getRowCount() {
		return getColumnCount() > 0 ? dataColumns.get(0).size() : 0;
	}

	/**
	 * Returns the column with given name. Can be null in the case when column with such name wasn't found.
	 *
	 * @param name column's name.
	 *
	 * @return column with given name.
	 */
	@Override
	public DataColumn getColumn(String name) {
		return columnMap.get(name);
	}

	@Override
	public int getColumnIndex(final String name) {
		try {
			List<DataColumn> dataCols = getDataColumns();
			return Iterables.indexOf(dataCols, (DataColumn dataColumn) -> dataColumn.getName().equalsIgnoreCase(name));
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Gets dataColumn at given index
	 *
	 * @param columnIndex index of dataColumn.
	 *
	 * @return dataColumn at given index
	 */
	@Override
	public DataColumn getColumn(int columnIndex) {
		//noinspection unchecked
		return getDataColumns().get(columnIndex);
	}

	/**
	 * Adds dataColumn
	 *
	 * @param column dataColumn to be added.
	 *
	 * @return added dataColumn
	 */
	@Override
	public DataColumn addColumn(DataColumn column) {
		if (columnMap.keySet().contains(column.getName())) {
			throw new DataCubeException("Trying to add column with already existed name. Column name: " + column.getName());
		}
		if (getColumnCount() > 0) {
			if (getColumn(0).size() != column.size()) {
				throw new UnsupportedOperationException(
						"The dataset column " + column.getName() + " (" + getColumnCount() + ") has " + column.size() +
								" elements when the dataset has " + getColumn(0).size());
			}
		}
		column.setIndex(dataColumns.size());
		dataColumns.add(column);
		columnMap.put(column.getName(), column);
		return column;
	}

	@Override
	public DataColumn getColumn(int columnIndex, String columnName, PrimitiveList array) {
		//noinspection unchecked
		return new DataColumn(columnIndex, columnName, array);
	}

	@Override
	public DataColumn addColumn(final String columnName, PrimitiveList array) {
		DataColumn dataColumn = getColumn(dataColumns.size(), columnName, array);
		return addColumn(dataColumn);
	}

	/**
	 * Adds entity to the container
	 *
	 * @param entity entity to be added
	 */
	@Override
	public void addEntity(T entity) {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	private String getUnsupportedOperationMessage() {
		return this.getClass().getName() + " doesn't support this operation.";
	}

	/**
	 * Sets entity at given position in the container
	 *
	 * @param entity entity to be set
	 * @param row    position
	 */
	@Override
	public void setEntityAt(T entity, int row) {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	/**
	 * Inserts entity at given position in the container
	 *
	 * @param entity entity to be inserted
	 * @param row    position
	 */
	@Override
	public void insertEntityAt(T entity, int row) {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	/**
	 * Removes entity at given position in the container
	 *
	 * @param row position
	 */
	@Override
	public void removeEntityAt(int row) {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	/**
	 * Gets the entity at given row
	 *
	 * @param row row
	 *
	 * @return entity at given row
	 */
	@Override
	public T getEntity(int row) {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	/**
	 * Gets entities.
	 *
	 * @return list of entities.
	 */
	@Override
	public List<T> getEntities() {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Object getValueAt(int row, int column) {
		return getColumn(column).getData().get(row);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Object getValueAt(int row, String columnName) {
		return getColumn(columnName).getData().get(row);
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		PrimitiveList array = getColumn(column).getData();
		if (array.size() == 0 || (array.size() - 1) < row) {
			//noinspection unchecked
			array.add(value);
		} else {
			//noinspection unchecked
			array.set(row, value);
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public boolean hasColumn(String columnName) {
		if (dataColumns.size() == 0) return false;
		try {
			return getColumn(columnName) != null;
		} catch (NoSuchElementException nsee) {
			return false;
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Class<?> getColumnClass(final int index) {
		DataColumn dataColumn = getColumn(index);
		if (dataColumn == null) {
			return Object.class;
		}
		return dataColumn.getDataClass();
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Class<?> getColumnClass(final String name) {
		DataColumn dataColumn = getColumn(name);
		if (dataColumn == null) {
			return Object.class;
		}
		return dataColumn.getDataClass();
	}

	@Override
	public Iterator iterator() {
		return (new ListIterator() {
			int currentRow = 0;

			@Override
			public boolean hasNext() {
				return currentRow < getRowCount();
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public Object next() {
				Object max = getRecordView(currentRow);
				currentRow++;
				return max;
			}

			@Override
			public boolean hasPrevious() {
				return currentRow > 0;
			}

			@Override
			public Object previous() {
				currentRow--;
				return getRecordView(currentRow);
			}

			@Override
			public int nextIndex() {
				return currentRow;
			}

			@Override
			public int previousIndex() {
				return currentRow - 1;
			}

			@Override
			public void remove() {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void set(Object o) {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void add(Object o) {
				// do nothing
			}
		});
	}


	@Override
	public Integer getIndexForId(long id) {
		int indexOf = getIdColumnData().indexOf(id);
		return indexOf >= 0 ? indexOf : null;
	}

	@Override
	public DataContainer trim(List<Long> ids) {
		DataContainer dataContainer = getDataContainerWithAllColumns();
		final PrimitiveList<Long> idColumn = getIdColumnData();
		// when ids are sorted and dense (last id == last index), an id can be used directly as a row index
		if (this.isSorted() && idColumn.size() - 1 >= 0 && idColumn.get(idColumn.size() - 1) == idColumn.size() - 1) {
			for (Long id : ids) {
				List dataList = getRowDataByIndex(id.intValue());
				putRow(id, dataList, dataContainer);
			}
		} else {
			for (long id : ids) {
				List dataList = getRowData(id);
				putRow(id, dataList, dataContainer);
			}
		}
		return dataContainer;
	}

	@Override
	public DataContainer trimByIndices(Integer[] indices) {
		DataContainer dataContainer = getDataContainerWithAllColumns();
		for (final int index : indices) {
			List dataList = getRowDataByIndex(index);
			putRow(getIdColumnData().get(index), dataList, dataContainer);
		}
		return dataContainer;
	}

	@Override
	public DataContainer trimByIndices(final List<Integer> indices) {
		DataContainer dataContainer = getDataContainerWithAllColumns();
		for (final int index : indices) {
			List dataList = getRowDataByIndex(index);
			putRow(getIdColumnData().get(index), dataList, dataContainer);
		}
		return dataContainer;
	}

	@Override
	public boolean isSorted() {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}

	/**
	 * Sorts the data container by IDs. This DataContainer must have IDs.
	 *
	 * @return a sorted clone.
	 */
	@Override
	public DataContainer<T> sort() {
		try {
			//noinspection unchecked
			DataContainer<T> clone = clone();
			//noinspection unchecked
			final int[] sortedOrder = clone.getIdColumnData().sort();
			clone.sort(sortedOrder);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new DataCubeException("Cannot clone data container");
		}
	}


	@Override
	public void sort(final int[] newOrder) {
		if (newOrder.length == 0) {
			return;
		}
		for (final DataColumn dataColumn : getDataOnlyColumns()) {
			//noinspection unchecked
			PrimitiveList data = dataColumn.getData();
			//noinspection unchecked
			PrimitiveList sortedData = sortData(data, newOrder);
			dataColumn.setData(sortedData);
		}
	}

	@Override
	public boolean hasIdColumn() {
		return false;
	}

	@Override
	public PrimitiveList<Long> getIdColumnData() {
		throw new UnsupportedOperationException(getUnsupportedOperationMessage());
	}


	/**
	 * Add a list of items as a new record. Throws an IllegalArgumentException if the number of items does not match the current
	 * column count. The order of the items in the record list must match the order of the columns.
	 *
	 * @param record a list of items to add to the end of each column.
	 */
	public void addRecord(List record) {
		if (record.size() != getDataColumns().size()) {
			throw new IllegalArgumentException(INCORRECT_NUMBER_OF_COLUMNS_ERROR_MSG);
		}
		int columnIndex = 0;
		for (Object item : ((List<?>) record)) {
			//noinspection unchecked
			getDataColumns().get(columnIndex++).getData().add(item);
		}
	}

	/**
	 * Sets a list of items in the record at the given row. Throws an IllegalArgumentException if the number of items does not match
	 * the current column count. The order of the items in the record list must match the order of the columns.
	 *
	 * @param record a list of items to set in each column.
	 * @param row    the row at which to set the values
	 */
	public void setRecordAt(List record, int row) {
		if (record.size() != getDataColumns().size()) {
			throw new IllegalArgumentException(INCORRECT_NUMBER_OF_COLUMNS_ERROR_MSG);
		}
		int columnIndex = 0;
		for (Object item : ((List<?>) record)) {
			//noinspection unchecked
			getDataColumns().get(columnIndex++).getData().set(row, item);
		}
	}

	/**
	 * Inserts a list of items in the record at the given row. Throws an IllegalArgumentException if the number of items does not
	 * match the current column count. The order of the items in the record list must match the order of the columns.
	 *
	 * @param record a list of items to insert into each column.
	 * @param row    the row at which to insert the values
	 */
	public void insertRecordAt(List record, int row) {
		if (record.size() != getDataColumns().size()) {
			throw new IllegalArgumentException(INCORRECT_NUMBER_OF_COLUMNS_ERROR_MSG);
		}
		int columnIndex = 0;
		for (Object item : ((List<?>) record)) {
			//noinspection unchecked
			getDataColumns().get(columnIndex++).getData().add(row, item);
		}
	}

	public void removeRecordAt(int row) {
		for (DataColumn column : getDataColumns()) {
			column.getData().remove(row);
		}
	}

	public List getRecord(int row) {
		List<Object> list = new ArrayList<>(this.getColumnCount());
		for (DataColumn column : getDataColumns()) {
			Object value = column.getData().get(row);
			list.add(value);
		}
		return list;
	}

	public ListIterator getHeaderView() {
		return (new ListIterator() {
			int currentColumn = 0;

			@Override
			public boolean hasNext() {
				return currentColumn < getColumnCount();
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public Object next() {
				String max = getColumn(currentColumn).getName();
				currentColumn++;
				return max;
			}

			@Override
			public boolean hasPrevious() {
				return currentColumn > 0;
			}

			@Override
			public Object previous() {
				currentColumn--;
				return getColumn(currentColumn).getName();
			}

			@Override
			public int nextIndex() {
				return currentColumn;
			}

			@Override
			public int previousIndex() {
				return currentColumn - 1;
			}

			@Override
			public void remove() {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void set(Object o) {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void add(Object o) {
				// do nothing
			}
		});
	}

	public ListIterator getRecordView(final int row) {
		return (new ListIterator() {
			int currentColumn = 0;

			@Override
			public boolean hasNext() {
				return currentColumn < getColumnCount();
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public Object next() {
				Object max = getValueAt(row, currentColumn);
				currentColumn++;
				return max;
			}

			@Override
			public boolean hasPrevious() {
				return currentColumn > 0;
			}

			@Override
			public Object previous() {
				currentColumn--;
				return getValueAt(row, currentColumn);
			}

			@Override
			public int nextIndex() {
				return currentColumn;
			}

			@Override
			public int previousIndex() {
				return currentColumn - 1;
			}

			@Override
			public void remove() {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void set(Object o) {
				// do nothing
			}

			@SuppressWarnings({"rawtypes", "unchecked"})
			@Override
			public void add(Object o) {
				// do nothing
			}
		});
	}


	@Deprecated
	public void write(File file) throws IOException {
		if (file.exists() && !file.delete()) {
			throw new DataCubeException("Cannot delete file: " + file.getAbsolutePath());
		}
		if (!file.createNewFile()) {
			throw new DataCubeException("Cannot create a new file: " + file.getAbsolutePath());
		}
		ObjectOutputStream oout = null;
		BufferedOutputStream bout = null;
		FileOutputStream fstream = null;
		try {
			fstream = new FileOutputStream(file);
			bout = new BufferedOutputStream(fstream);
			oout = new ObjectOutputStream(bout);
			writeObject(oout);
		} finally {
			if (oout != null) {
				oout.close();
			}
			if (bout != null) {
				bout.close();
			}
			if (fstream != null) {
				fstream.close();
			}
		}
	}

	/**
	 * Writes the column count followed by each column as a serialized object, then the data type.
	 *
	 * @param out the output stream
	 *
	 * @throws IOException issue during serialization
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// The stored columns only: subclasses with an id column count it in getColumnCount too.
		int columnCount = dataColumns.size();
		out.writeInt(columnCount);
		for (int i = 0; i < columnCount; i++) {
			out.writeObject(dataColumns.get(i));
		}
		out.writeObject(dataType);
	}

	protected void init() {
		// Do nothing
	}

	/**
	 * Reads a data cube from a file in the filesystem.
	 *
	 * @param file the File to read from.
	 *
	 * @throws IOException            if there are problems reading the file
	 * @throws ClassNotFoundException if a serialized class cannot be found
	 */
	@Deprecated
	public void read(File file) throws IOException, ClassNotFoundException {
		ObjectInputStream oin = null;
		BufferedInputStream bin = null;
		FileInputStream fstream = null;
		try {
			fstream = new FileInputStream(file);
			bin = new BufferedInputStream(fstream);
			oin = new ObjectInputStream(bin);
			readObject(oin);
		} finally {
			if (oin != null) {
				oin.close();
			}
			if (bin != null) {
				bin.close();
			}
			if (fstream != null) {
				fstream.close();
			}
		}
	}

	/**
	 * Reads the column count followed by each serialized column, then the data type. Columns are added directly, without DataColumn.setIndex(i), so
	 * their stored indices are kept as read.
	 *
	 * @param in the input stream
	 *
	 * @throws IOException            issue during deserialization
	 * @throws ClassNotFoundException if a serialized class cannot be found
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		dataColumns = new ArrayList<>();
		columnMap = new HashMap<>();
		int columnCount = in.readInt();
		for (int i = 0; i < columnCount; i++) {
			DataColumn column = (DataColumn) in.readObject();
			//noinspection unchecked
			dataColumns.add(column);
			columnMap.put(column.getName(), column);
		}
		dataType = (LineDataType) in.readObject();
		// Subclass fields are read after this method, so init() waits until the whole object is
		// read; read(File) calls this method outside a stream read and initialises at once.
		try {
			in.registerValidation(this::init, 0);
		} catch (NotActiveException e) {
			init();
		}
	}

	private DataContainer getDataContainerWithAllColumns() {
		DataContainer dataContainer = createInstance();

		for (DataColumn dataColumn : getDataOnlyColumns()) {
			PrimitiveList emptyList = PrimitiveLists.createPrimitiveListOfType(dataColumn.getDataClass());
			DataColumn<?> newDataColumn = new DataColumn<>(dataColumn.getIndex(), dataColumn.getName(), emptyList);
			copyColumnAttributes(dataColumn, newDataColumn);
			dataContainer.addColumn(newDataColumn);
		}
		return dataContainer;
	}

	protected void copyColumnAttributes(DataColumn from, DataColumn to) {
		SortedMap attributes = from.getAttributes();
		for (final Object attributeKey : attributes.keySet()) {
			Object attributeValue = attributes.get(attributeKey);
			//noinspection unchecked
			to.setAttribute((String) attributeKey, ((Serializable) attributeValue));
		}
	}

	protected DataContainer<T> createInstance() {
		return new BasicDataTable<>();
	}

	private void putRow(long id, final List dataList, final DataContainer dataContainer) {
		dataContainer.getIdColumnData().add(id);
		final List<DataColumn> dataOnlyColumns = dataContainer.getDataOnlyColumns();
		for (int i = 0; i < dataList.size(); i++) {
			//noinspection unchecked
			final PrimitiveList primitiveList = dataOnlyColumns.get(i).getData();
			//noinspection unchecked
			primitiveList.add(dataList.get(i));
		}
	}

	private List getRowData(long id) {
		int rowIndex = getIdColumnData().indexOf(id);
		return getRowDataByIndex(rowIndex);
	}

	private List getRowDataByIndex(final int rowIndex) {
		if (rowIndex < 0) {
			throw new DataCubeException("Cannot find row with rowIndex: " + rowIndex);
		}
		List list = Lists.newArrayList();
		for (final DataColumn dataColumn : getDataOnlyColumns()) {
			list.add(dataColumn.getData().get(rowIndex));
		}
		return list;
	}

	protected PrimitiveList sortData(final PrimitiveList data, final int[] newOrder) {
		final int count = data.size();
		if (count < 2) {
			return data;
		}
		// An empty list of the column's own kind, so enum, date and null values sort too.
		PrimitiveList sortedData = (PrimitiveList) data.clone();
		sortedData.clear();
		for (int i = 0; i < count; i++) {
			//noinspection unchecked
			sortedData.add(data.get(newOrder[i]));
		}
		return sortedData;
	}


	protected <C extends Comparable<C>> boolean isListSorted(final List<C> list) {
		int size = list.size();
		for (int i = 0; i < size - 1; i++) {
			if (list.get(i).compareTo(list.get(i + 1)) > 0) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result;
		result = (dataColumns != null ? dataColumns.hashCode() : 0);
		result = 31 * result + (columnMap != null ? columnMap.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		BasicDataTable that = (BasicDataTable) o;

		if (columnMap != null ? !columnMap.equals(that.columnMap) : that.columnMap != null) {
			return false;
		}
		if (dataColumns != null ? !dataColumns.equals(that.dataColumns) : that.dataColumns != null) {
			return false;
		}

		return true;
	}

	/**
	 * Sets the data type.
	 *
	 * @param type the value to set.
	 */
	@Override
	public void setDataType(final LineDataType type) {
		dataType = type;
	}

	@Override
	public DataContainer<T> clone() throws CloneNotSupportedException {
		super.clone();
		DataContainer<T> clone = createInstance();
		for (final DataColumn dataColumn : dataColumns) {
			final DataColumn column = (DataColumn) dataColumn.clone();
			clone.addColumn(column);
		}
		clone.setDataType(dataType);
		return clone;
	}

	@Override
	public LineDataType getDataType() {
		return dataType;
	}

	/**
	 * Collects statistics for the data in each column. See the DataColumn method collectStatistics for what is gathered.
	 */
	@Override
	public void collectColumnStatistics() {
		for (final DataColumn column : getDataColumns()) {
			column.collectStatistics();
		}
	}

}
