package com.lanteno.analysis.datacube.internal.transform;

import com.lanteno.analysis.datacube.internal.DataColumn;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;

import org.joda.primitives.list.PrimitiveList;

/**
 * Grouped data column contains data from several columns. This column provides access to
 * these data via current column selection.
 * Extra methods of this column are columns count getting and current column choosing.
 * To work with current column only it is needed to call setCurrentColumnIndex().
 *
 * By default current column index is set to 0.
 *
 */
public class GroupedDataColumn<T extends PrimitiveList> extends DataColumn<T> {
	/**
	 * Every call that is passed on goes to the column at this index, so it must point into
	 * dataColumns before any of them is used.
	 */
	private int currentColumnIndex = 0;
	private final List<DataColumn<T>> dataColumns = new ArrayList<DataColumn<T>>();

	public int getColumnsCount() {
		return dataColumns.size();
	}

	public int getCurrentColumnIndex() {
		return currentColumnIndex;
	}

	public void setCurrentColumnIndex(int currentColumnIndex) {
		// Not checked here; a wrong index only fails on the next call that is passed on, with
		// IndexOutOfBoundsException.
		this.currentColumnIndex = currentColumnIndex;
	}

	/**
	 * Columns are kept in the order added, which sets the meaning of each index.
	 */
	public void addDataColumn(DataColumn<T> dataColumn) {
		dataColumns.add(dataColumn);
	}

	@Override
	public int getIndex() {
		return getCurrentDataColumn().getIndex();
	}

	@Override
	public void setIndex(int index) {
		// Setters change only the current column, not the whole group.
		getCurrentDataColumn().setIndex(index);
	}

	@Override
	public T getData() {
		return getCurrentDataColumn().getData();
	}

	@Override
	public void setData(T data) {
		getCurrentDataColumn().setData(data);
	}

	@Override
	public String getName() {
		return getCurrentDataColumn().getName();
	}

	@Override
	public String getDescription() {
		return getCurrentDataColumn().getDescription();
	}

	@Override
	public Class<?> getDataClass() {
		return getCurrentDataColumn().getDataClass();
	}

	@Override
	public int size() {
		return getCurrentDataColumn().size();
	}

	@Override
	public boolean isEditable() {
		return getCurrentDataColumn().isEditable();
	}

	@Override
	public void setEditable(boolean editable) {
		getCurrentDataColumn().setEditable(editable);
	}

	@Override
	public SortedMap<String, Serializable> getAttributes() {
		return getCurrentDataColumn().getAttributes();
	}

	@Override
	public void setAttribute(String name, Serializable value) {
		getCurrentDataColumn().setAttribute(name, value);
	}

	@Override
	public void removeAttribute(String name) {
		getCurrentDataColumn().removeAttribute(name);
	}

	@Override
	public void setDescription(String description) {
		getCurrentDataColumn().setDescription(description);
	}

	private DataColumn<T> getCurrentDataColumn() {
		// Throws IndexOutOfBoundsException while no column has been added.
		return dataColumns.get(currentColumnIndex);
	}
}
