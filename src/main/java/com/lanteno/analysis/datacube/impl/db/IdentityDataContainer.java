/*
 * Holds annotation entities as rows and mirrors each one into column form: an id list, one data
 * list per column derived from the entity class, and the entity list itself. Every add, set,
 * insert and remove updates all three at the same row so they stay aligned. Columns come from the
 * class of the first non-null entity, or from an earlier initDataColumns call so that null rows
 * can be stored. Null rows get id 0 and each field's default value. Trimming builds a new
 * container of the same entity class holding the chosen rows, and sorting reorders ids and
 * entities together.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.impl.BasicDataTable;

import java.util.ArrayList;
import java.util.List;

import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

public class IdentityDataContainer<T extends AnnotationEntity> extends BasicDataTable<T> {

	private static final String NULL_ENTITY_ERROR_MSG = "Cannot add null entity to empty container. Invoke initDataColumns method first.";

	/**
	 * Row ids: each entity's primary id, or 0 for a null row; position i belongs to
	 * entities.get(i).
	 */
	protected PrimitiveList<Long> idColumn = new ArrayLongList();
	protected final List<T> entities = new ArrayList<T>();

	/**
	 * Set by createDataColumns and read by trim, trimByIndices and the null-row defaults; it stays
	 * null until columns have been created.
	 */
	private Class entityClass;
	private AnnotationEntityHelper annotationEntityHelper = new AnnotationEntityHelper();

	// Creates the data columns up front, so null entities can be added to an empty container.
	public void initDataColumns(Class<T> clazz){
		// A second call would append a second set of columns, so a non-empty column list is
		// rejected.
		if (getDataColumns().size() != 0){
			throw new DataCubeDBException("Data columns have already been initialized");
		}
		createDataColumns(clazz);
	}

	@Override
	public void addEntity(T entity) {
		// A null row needs columns to fill with defaults, so it is refused until columns exist.
		if (entity == null && dataColumns.size() == 0){
			throw new DataCubeDBException(NULL_ENTITY_ERROR_MSG);
		}

		int entitiesSize = entities.size();
		if (entity == null){
			insertNullEntityToColumns(entitiesSize);
			entities.add(null);
			return;
		}

		// The first non-null entity fixes the column set and entityClass from its runtime class;
		// later entities are read against those columns.
		if (getDataColumns().size() == 0){
			createDataColumns(entity.getClass());
		}

		insertEntityToColumns(entity, entitiesSize);
		entities.add(entity);
	}

	@Override
	public void setEntityAt(T entity, int row) {
		if (entity == null && dataColumns.size() == 0){
			throw new DataCubeDBException(NULL_ENTITY_ERROR_MSG);
		}

		Preconditions.checkArgument(row >=0 && row < entities.size());

		if (entity == null){
			setNullEntityToColumns(row);
			entities.set(row, null);
			return;
		}

		if (getDataColumns().size() == 0){
			createDataColumns(entity.getClass());
		}

		setEntityToColumns(entity, row);
		entities.set(row, entity);
	}

	@Override
	public void insertEntityAt(T entity, int row) {
		if (entity == null && dataColumns.size() == 0){
			throw new DataCubeDBException(NULL_ENTITY_ERROR_MSG);
		}

		// Unlike setEntityAt, row may equal the current size, which appends: with 3 rows, row 3 is
		// accepted and row 4 fails with IllegalArgumentException.
		Preconditions.checkArgument(row >=0 && row <= entities.size());

		if (entity == null){
			insertNullEntityToColumns(row);
			entities.add(row, null);
			return;
		}

		if (getDataColumns().size() == 0){
			createDataColumns(entity.getClass());
		}

		insertEntityToColumns(entity, row);
		entities.add(row, entity);
	}

	@Override
	public void removeEntityAt(int row) {
		Preconditions.checkArgument(row >=0 && row < entities.size());
		// The id list, every column and the entity list are cut at the same row so they stay
		// aligned.
		getIdColumnData().remove(row);
		for (DataColumn column : getDataColumns())
			column.getData().remove(row);
		entities.remove(row);
	}

	@Override
	public T getEntity(int row) {
		return entities.get(row);
	}

	@Override
	public List<T> getEntities() {
		// Returns the live list, so changing it directly bypasses the id and column lists.
		return entities;
	}

	@Override
	public PrimitiveList<Long> getIdColumnData() {
		return idColumn;
	}


	@Override
	public DataContainer trim(List<Long> ids) {
		IdentityDataContainer<T> dataContainer = new IdentityDataContainer<T>();
		// Columns are created from entityClass before any row is copied, so null rows can be
		// carried over; attributes are then copied by position, which depends on both containers
		// building their columns in the same order.
		dataContainer.initDataColumns(entityClass);
		for (int i = 0; i < dataColumns.size(); i++)
			copyColumnAttributes(dataColumns.get(i), dataContainer.dataColumns.get(i));
		for (Long id : ids) {
			// Ids are looked up one at a time, so rows follow the order of the given list, and a
			// repeated id gives a repeated row.
			Integer indexForId = getIndexForId(id);
			dataContainer.addEntity(getEntity(indexForId));
		}
		return dataContainer;
	}

	@Override
	public DataContainer trimByIndices(Integer[] indices) {
		IdentityDataContainer<T> dataContainer = new IdentityDataContainer<T>();
		dataContainer.initDataColumns(entityClass);
		for (int i = 0; i < dataColumns.size(); i++)
			copyColumnAttributes(dataColumns.get(i), dataContainer.dataColumns.get(i));
		for (int index : indices)
			dataContainer.addEntity(getEntity(index));
		return dataContainer;
	}

	@Override
	public DataContainer trimByIndices(List<Integer> indices) {
		IdentityDataContainer<T> dataContainer = new IdentityDataContainer<T>();
		dataContainer.initDataColumns(entityClass);
		for (int i = 0; i < dataColumns.size(); i++)
			copyColumnAttributes(dataColumns.get(i), dataContainer.dataColumns.get(i));
		for (int index : indices)
			dataContainer.addEntity(getEntity(index));
		return dataContainer;
	}

	@Override
	public DataContainer clone() throws CloneNotSupportedException {
		IdentityDataContainer<T> clone = (IdentityDataContainer<T>) super.clone();
		clone.entityClass = entityClass;
		clone.getIdColumnData().addAll(getIdColumnData());
		clone.getEntities().addAll(getEntities());
		return clone;
	}

	@Override
	public boolean isSorted() {
		return isListSorted(getIdColumnData());
	}

	@Override
	public void sort(int[] newOrder) {
		super.sort(newOrder);
		PrimitiveList<Long> data = getIdColumnData();
		PrimitiveList<Long> sortedData = sortData(data, newOrder);
		idColumn = sortedData;
		List<T> sortedEntities = Lists.newArrayList();
		for (int i : newOrder) {
			Integer index = i;
			sortedEntities.add(entities.get(index));
		}
		// The list is cleared and refilled rather than replaced, because entities is final and
		// getEntities hands out this same instance.
		entities.clear();
		entities.addAll(sortedEntities);
	}

	@Override
	public boolean hasIdColumn() {
		return true;
	}

	@Override
	protected DataContainer<T> createInstance() {
		return new IdentityDataContainer<T>();
	}


	private void createDataColumns(Class clazz){
		entityClass = clazz;
		List<DataColumn> columns = annotationEntityHelper.getColumnsFromEntityClass(clazz);
		// Indexes continue after any existing columns, so with no columns the first gets index 0;
		// a repeated name overwrites the earlier columnMap entry.
		int index = getDataColumns().size();
		for (DataColumn column : columns){
			column.setIndex(index++);
			columnMap.put(column.getName(), column);
		}
		getDataColumns().addAll(columns);
	}

	private void setNullEntityToColumns(int row){
		// A null row is stored as id 0 plus each field's default, so every column still has a
		// value at this row.
		idColumn.set(row, 0l);
		for (DataColumn dataColumn : getDataColumns()){
			Object columnValue = annotationEntityHelper.getDefaultValueForEntityField(entityClass, dataColumn);
			dataColumn.getData().set(row, columnValue);
		}
	}

	private void insertNullEntityToColumns(int row){
		idColumn.add(row, 0l);
		for (DataColumn dataColumn : getDataColumns()){
			Object columnValue = annotationEntityHelper.getDefaultValueForEntityField(entityClass, dataColumn);
			dataColumn.getData().add(row, columnValue);
		}
	}

	private void setEntityToColumns(T entity, int row){
		idColumn.set(row, entity.getPrimaryId());
		for (DataColumn dataColumn : getDataColumns()){
			Object columnValue = annotationEntityHelper.getEntityValueByColumn(entity, dataColumn);
			// A null field value falls back to that field's default for entityClass.
			if (columnValue == null) columnValue = annotationEntityHelper.getDefaultValueForEntityField(entityClass, dataColumn);
			dataColumn.getData().set(row, columnValue);
		}
	}

	private void insertEntityToColumns(T entity, int row){
		idColumn.add(row, entity.getPrimaryId());
		for (DataColumn dataColumn : getDataColumns()){
			Object columnValue = annotationEntityHelper.getEntityValueByColumn(entity, dataColumn);
			if (columnValue == null) columnValue = annotationEntityHelper.getDefaultValueForEntityField(entityClass, dataColumn);
			dataColumn.getData().add(row, columnValue);
		}
	}

}
