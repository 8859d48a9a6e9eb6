/*
 * Builds lists of annotated entity objects from parallel id and data columns, reading the
 * remaining values from SQL tables that the helper derives from the entity class. Each public
 * getEntities overload checks its input, then hands doGetEntities a transformer, plus an optional
 * id filter and field trimmer. doGetEntities opens one connection and loads every annotated table
 * and embeddable table in slices of ids into row-aligned ColumnData lists. transformToEntities
 * then creates one instance per id position, copies plain values straight from the caller's
 * columns, looks joined values up by key, and finally attaches embeddable objects.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.lanteno.analysis.datacube.impl.db.AnnotationEntityHelper.AnnotatedFieldInfo;
import com.lanteno.analysis.datacube.impl.db.AnnotationEntityHelper.AnnotatedFieldsTable;
import com.lanteno.analysis.datacube.impl.db.AnnotationEntityHelper.EmbeddableFieldsTable;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Every field is final and set at construction; each call works on its own connection, maps and
 * lists.
 */
public class DBDataContainerServiceImpl implements DBDataContainerService {

	private static final Logger LOGGER = Logger.getLogger(DBDataContainerServiceImpl.class);

	/**
	 * Most ids placed in one query; getTableData and getEmbeddableTableData cut the id list into
	 * slices of this size, e.g. 120 ids give slices 0-50, 50-100 and 100-120.
	 */
	private static final int BATCH_SIZE = 50;
	private static final String INSTANCE_CREATION_ERROR_MSG = "Couldn't create instance of class ";
	private static final String SQL_EXCEPTION_ERROR_MSG = "SQL exception occurred while read from result set";
	private static final String CANT_FIND_ID_IN_LIST_ERROR_MSG = "Cannot find required id in the list of ids";

	/**
	 * May be null; doGetEntities then skips the database and builds entities from the caller's
	 * data columns only.
	 */
	private final DataSource dataSource;
	private final AnnotationEntityHelper annotationEntityHelper = new AnnotationEntityHelper();
	private final SqlQueryConstructor sqlQueryConstructor = new SqlQueryConstructor();

	public DBDataContainerServiceImpl(DataSource dataSource) {
		this.dataSource = dataSource;

		if (dataSource == null) {
			LOGGER.warn("Data source is null");
		}
	}

	/**
	 * @param ids         Primary ids.
	 * @param dataColumns ALl data columns. Includes primary column.
	 */
	protected <T extends AnnotationEntity> List<T> doGetEntities(
			final PrimitiveList ids,
			final List<DataColumn> dataColumns,
			final Class<T> clazz,
			final TransformEntities<T> transformer,
			final FilterIds idFilter,
			final TableTransformer tableTransformer
	    ) {

		// Shared by the annotated and embeddable table loops and closed in the finally block,
		// whether the method returns or throws.
		Connection connection = null;
		try {
			if (dataSource != null) {

				final List<AnnotatedFieldsTable> tablesInfo = annotationEntityHelper.getAnnotatedFieldsTables(clazz);

				// Null when no table is flagged primary; it is passed on to
				// getEmbeddableFieldsTables, while getParentIdColumn supplies the key column that
				// embeddable rows are joined on.
				String primaryTable = getPrimaryTable(tablesInfo);

				final String parentIdColumn = getParentIdColumn(tablesInfo);

				final List<EmbeddableFieldsTable> embeddableTablesInfo = annotationEntityHelper.getEmbeddableFieldsTables(clazz, primaryTable);

				final AnnotatedFieldInfo primaryIdFieldInfo = annotationEntityHelper.getPrimaryIdFieldInfo(clazz);


				// Keyed by the field name of each table's primary field, which transformToEntities
				// matches against data column names to find the joined table for a column.
				final Map<String, TableData> tablesMap = Maps.newHashMap();
				final Map<EmbeddableEntityInfo, TableData> embeddableTablesMap = Maps.newHashMap();

				if (tablesInfo.size() != 0) {
					connection = dataSource.getConnection();

					for (AnnotatedFieldsTable table : tablesInfo) {
						AnnotatedFieldsTable actualTable;
						// The transformer may trim the table's fields; a table left without fields
						// is skipped and no query is run for it.
						if (tableTransformer != null) {
							actualTable = tableTransformer.transform(table);
						} else {
							actualTable = table;
						}

						if (actualTable.getFields().size() == 0) {
							continue;
						}

						// The primary table is queried with the caller's ids; any other table uses
						// the data column named after its primary field's field name, which the id
						// filter picks from by the same positions as ids.
						List tableIds = actualTable.isPrimaryTable()
						                ? ids
						                : getIdsByColumnName(actualTable.getPrimaryField(), dataColumns);

						// The filter picks values by position, so the primary ids and each joined
						// key column shrink to the same required positions, e.g. positions [2,0]
						// turn ids [10,20,30] into [30,10].
						if (idFilter != null) {
							tableIds = idFilter.filter(tableIds);
						}

						final TableData tableData = getTableData(actualTable, tableIds, connection);
						tablesMap.put(actualTable.getPrimaryField().getField(), tableData);
					}
				}

				if (embeddableTablesInfo.size() != 0) {

					// Opened here only if no annotated table was queried first.
					if (connection == null) {
						connection = dataSource.getConnection();
					}

					for (EmbeddableFieldsTable table : embeddableTablesInfo) {
						if (table.getFields().size() == 0) {
							continue;
						}

						// Embeddable tables are read with the full, unfiltered id list and the
						// primary table's id column as the parent key.
						final TableData embeddableTableData = getEmbeddableTableData(table, ids, parentIdColumn, connection);

						EmbeddableEntityInfo entityInfo = new EmbeddableEntityInfo(table.getClazz(), table.getFieldName());

						embeddableTablesMap.put(entityInfo, embeddableTableData);
					}
				}

				List<T> entities = transformer.transform(tablesMap, embeddableTablesMap, primaryIdFieldInfo);
				return entities;
			} else {
				// Without a data source both maps stay empty, so every value comes from
				// dataColumns, and indexes are passed as null, so even the requiredIds overloads
				// build an entity for every id position.
				final AnnotatedFieldInfo primaryIdFieldInfo = annotationEntityHelper.getPrimaryIdFieldInfo(clazz);

				final Map<String, TableData> tablesMap = Maps.newHashMap();
				final Map<EmbeddableEntityInfo, TableData> embeddableTablesMap = Maps.newHashMap();

				return transformToEntities(dataColumns, tablesMap, embeddableTablesMap, ids, primaryIdFieldInfo, clazz, null);
			}

		} catch (SQLException e) {
			// Wraps a SQLException, for example from getConnection, as DataCubeDBException with a
			// fixed message.
			e.printStackTrace();
			throw new DataCubeDBException("Couldn't get sql connection");
		} finally {
			// A failure while closing is only printed, so it never replaces the method's result or
			// exception.
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds one entity per id with no filtering or field trimming; an empty id list returns a new
	 * empty list before any reflection or database work.
	 */
	@Override
	public <T extends AnnotationEntity> List<T> getEntities(
			final PrimitiveList ids,
			final List<DataColumn> dataColumns,
			final Class<T> clazz
	    ) {

		if (ids.size() == 0) {
			return Lists.newArrayList();
		}

		// Called before doGetEntities, so this check runs ahead of any database work.
		annotationEntityHelper.checkFieldsForUniqueness(clazz);

		TransformEntities<T> transformer = new TransformEntities<T>() {
			@Override
			public List<T> transform(Map<String, TableData> tablesMap,
			                         Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
			                         AnnotatedFieldInfo primaryField) {

				return transformToEntities(dataColumns, tablesMap, embeddableTablesMap, ids, primaryField, clazz, null);
			}
		};

		return doGetEntities(ids, dataColumns, clazz, transformer, null, null);
	}

	/**
	 * @param requiredIds Primary ids to construct entities for.
	 */
	@Override
	public <T extends AnnotationEntity> List<T> getEntities(
			final PrimitiveList ids,
			final List<DataColumn> dataColumns,
			final Class<T> clazz,
			final List<Long> requiredIds
	    ) {

		// Either list empty returns a new empty list; otherwise the result still has one slot per
		// id, holding null where that id was not requested.
		if (ids.size() == 0 || requiredIds.size() == 0) {
			return Lists.newArrayList();
		}

		annotationEntityHelper.checkFieldsForUniqueness(clazz);

		// Positions of the required ids within ids, in requiredIds order, e.g. ids [10,20,30] and
		// requiredIds [30,10] give [2,0]; an id absent from ids throws IllegalArgumentException,
		// and a repeated id in ids resolves to its first position.
		final List<Integer> idsIndexes = new ArrayList<>(requiredIds.size());
		for (Long id : requiredIds) {
			final int index = ids.indexOf(id);

			if (index < 0) {
				throw new IllegalArgumentException(CANT_FIND_ID_IN_LIST_ERROR_MSG);
			}

			idsIndexes.add(index);
		}

		// Applied to each table's key list in doGetEntities, so every table is queried only for
		// keys at the required positions.
		FilterIds idFilter = new FilterIds() {
			@Override
			public List<Long> filter(List<Long> ids) {
				final List<Long> list = Lists.newArrayList();
				for (Integer idIndex : idsIndexes) {
					list.add(ids.get(idIndex));
				}

				return list;
			}
		};


		TransformEntities<T> transformer = new TransformEntities<T>() {
			@Override
			public List<T> transform(Map<String, TableData> tablesMap,
			                         Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
			                         AnnotatedFieldInfo primaryField) {

				// Passing idsIndexes makes transformToEntities put null at every other position.
				return transformToEntities(dataColumns, tablesMap, embeddableTablesMap, ids, primaryField, clazz, idsIndexes);
			}
		};

		return doGetEntities(ids, dataColumns, clazz, transformer, idFilter, null);
	}

	/**
	 * Same as the first overload, except that each annotated table keeps only the fields named in
	 * columnNamesToRead.
	 */
	@Override
	public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList ids,
	                                                        List<DataColumn> dataColumns, final Class<T> clazz,
	                                                        final Set<String> columnNamesToRead) {

		if (ids.size() == 0) {
			return Lists.newArrayList();
		}

		annotationEntityHelper.checkFieldsForUniqueness(clazz);

		TransformEntities<T> transformer = new TransformEntities<T>() {
			@Override
			public List<T> transform(Map<String, TableData> tablesMap,
			                         Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
			                         AnnotatedFieldInfo primaryField) {

				return transformToEntities(dataColumns, tablesMap, embeddableTablesMap, ids, primaryField, clazz, null);
			}
		};

		TableTransformer tableTransformer = new TableTransformer() {
			@Override
			public AnnotatedFieldsTable transform(AnnotatedFieldsTable table) {
				// Trims the table in place and returns the same object; a table left with no
				// fields is then skipped by doGetEntities.
				leaveOnlyNeededColumns(table, columnNamesToRead);

				return table;
			}
		};

		return doGetEntities(ids, dataColumns, clazz, transformer, null, tableTransformer);
	}

	/**
	 * @param ids           All ids. Used to select entities from db.
	 * @param dataColumns   All data columns. Includes primaryIdColumn.
	 * @param requiredIds   Primary ids to get entities for.
	 * @param clazz         Entities' class.
	 * @param columnNamesToRead Column names to read from DB. Instead of fields
	 */
	@Override
	public <T extends AnnotationEntity> List<T> getEntities(PrimitiveList ids,
	                                                        List<DataColumn> dataColumns, final Class<T> clazz,
	                                                        final List<Long> requiredIds,
	                                                        final Set<String> columnNamesToRead
	    ) {

		// Combines both options: required positions filter the keys and columnNamesToRead trims
		// each table's fields; empty ids or requiredIds return a new empty list.
		if (ids.size() == 0 || requiredIds.size() == 0) {
			return Lists.newArrayList();
		}

		annotationEntityHelper.checkFieldsForUniqueness(clazz);

		// Same position list and missing-id rule as the requiredIds overload.
		final List<Integer> idsIndexes = new ArrayList<>(requiredIds.size());
		for (Long id : requiredIds) {
			final int index = ids.indexOf(id);

			if (index < 0) {
				throw new IllegalArgumentException(CANT_FIND_ID_IN_LIST_ERROR_MSG);
			}

			idsIndexes.add(index);
		}

		FilterIds idFilter = new FilterIds() {
			@Override
			public List<Long> filter(List<Long> ids) {
				final List<Long> list = Lists.newArrayList();
				for (Integer idIndex : idsIndexes) {
					list.add(ids.get(idIndex));
				}

				return list;
			}
		};


		TransformEntities<T> transformer = new TransformEntities<T>() {
			@Override
			public List<T> transform(Map<String, TableData> tablesMap,
			                         Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
			                         AnnotatedFieldInfo primaryField) {

				return transformToEntities(dataColumns, tablesMap, embeddableTablesMap, ids, primaryField, clazz, idsIndexes);
			}
		};

		TableTransformer tableTransformer = new TableTransformer() {
			@Override
			public AnnotatedFieldsTable transform(AnnotatedFieldsTable table) {
				leaveOnlyNeededColumns(table, columnNamesToRead);

				return table;
			}
		};

		return doGetEntities(ids, dataColumns, clazz, transformer, idFilter, tableTransformer);
	}

	/*=================================== Private methods =================================*/

	private String getPrimaryTable(List<AnnotatedFieldsTable> tablesInfo) {
		// Returns the table name of the first table flagged primary, or null when none is.
		for (AnnotatedFieldsTable fieldInfo : tablesInfo) {
			if (fieldInfo.isPrimaryTable()) {
				return fieldInfo.getTable();
			}
		}

		return null;
	}

	/**
	 * Returns the column of the first primary table's primary field, which getEmbeddableTableData
	 * uses as the parent key; null when no table is primary.
	 */
	private String getParentIdColumn(List<AnnotatedFieldsTable> tablesInfo) {
		for (AnnotatedFieldsTable fieldInfo : tablesInfo) {
			if (fieldInfo.isPrimaryTable()) {
				return fieldInfo.getPrimaryField().getColumn();
			}
		}

		return null;
	}

	/**
	 * Removes from the table's own field list every field whose field name, as returned by
	 * getField, is absent from columnNames; removals are collected first so the list is not
	 * changed while it is iterated.
	 */
	private void leaveOnlyNeededColumns(AnnotatedFieldsTable table, Set<String> columnNames) {

		List<AnnotatedFieldInfo> fields = table.getFields();
		final List<AnnotatedFieldInfo> toRemove = Lists.newArrayList();

		for (AnnotatedFieldInfo field : fields) {
			if (!columnNames.contains(field.getField())) {
				toRemove.add(field);
			}
		}

		fields.removeAll(toRemove);
	}

	/**
	 * Returns a list as long as primaryIds, where entity i is built from position i of every data
	 * column; when indexes is given, positions not in it hold null. E is the embeddable type,
	 * reached by an unchecked cast.
	 */
	private <T extends AnnotationEntity, E> List<T> transformToEntities(
			List<DataColumn> dataColumns,
			Map<String, TableData> tablesMap,
			Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
			PrimitiveList primaryIds,
			AnnotatedFieldInfo primaryField,
			Class<T> clazz,
			List<Integer> indexes
	    ) {

		LOGGER.debug("Transform selected data to entities of class: " + clazz.getName());

		// Worked on a copy: the caller's list may be a container's immutable view.
		dataColumns = Lists.newArrayList(dataColumns);
		// Process data columns that are not written in class.
		processAdditionalEmbeddedFields(clazz, dataColumns, embeddableTablesMap);

		// Filled strictly in position order, so list.get(i) in the embeddable pass finds the
		// entity for primaryIds position i.
		final List<T> list = Lists.newArrayList();

		// This adds the primary id column to the list after the columns not declared on the class
		// have been removed from it.
		dataColumns.add(new DataColumn(primaryField.getField(), primaryIds));

		for (int i = 0; i < primaryIds.size(); i++) {

			// indexes.indexOf is a linear search for each position, so the cost grows with the
			// number of ids times the number of required ids.
			if (indexes != null && indexes.indexOf(i) < 0) {
				list.add(null);
				continue;
			}

			T instance = createEntityInstance(clazz);

			for (DataColumn dataColumn : dataColumns) {
				String columnName = dataColumn.getName();

				// A hit means the column holds keys of a joined table: its value is looked up in
				// that table's primary column and every column of the matching row is copied; a
				// miss sets the value straight from the column.
				TableData tableData = tablesMap.get(columnName);

				if (tableData == null) {
					annotationEntityHelper.setEntityValueByColumn(instance, dataColumn.getData().get(i), dataColumn.getName());
				} else {
					ColumnData primaryColumn = tableData.getPrimaryColumn();
					Object primaryId = dataColumn.getData().get(i);

					// indexOf gives the first row holding this key, e.g. key 7 in primary data
					// [5,7,9] gives row 1, and that row is then read from every column of the
					// table.
					int dataIndex = primaryColumn.getData().indexOf(primaryId);

					for (ColumnData columnData : tableData.getColumnsData()) {
						annotationEntityHelper.setEntityValueByColumn(instance, columnData.getData().get(dataIndex), columnData.getField());
					}
				}
			}

			list.add(instance);
		}

		// Runs after all entities exist, because each embeddable object is set onto the entity
		// already at list position i.
		if (!embeddableTablesMap.isEmpty()) {
			for (EmbeddableEntityInfo entityInfo : embeddableTablesMap.keySet()) {

				for (int i = 0; i < primaryIds.size(); i++) {
					if (indexes != null && indexes.indexOf(i) < 0) {
						continue;
					}

					E instance = (E) createEmbeddableEntityInstance(entityInfo.getClazz());

					boolean hasData = false;

					TableData tableData = embeddableTablesMap.get(entityInfo);
					ColumnData primaryColumn = tableData.getPrimaryColumn();

					// The cast requires primary id values to be Long; the boxed value is searched
					// in the sorted parent ids from getEmbeddableTableData, giving -1 when the
					// parent has no embeddable row.
					long primaryId = (Long) primaryIds.get(i);
					int index = primaryColumn.getData().indexOf(primaryId);

					for (ColumnData columnData : tableData.getColumnsData()) {
						if (columnData.getData().isEmpty()) {
							continue;
						}

						// Additional columns were copied from the caller's data and line up with
						// primaryIds, so they use i; columns read from the embeddable table line
						// up with the sorted parent ids, so they use index. E.g. parent ids [3,8]
						// with primary id 8 at position 0 read table columns at 1 but additional
						// columns at 0.
						int realIndex = columnData.isAdditional() ? i : index;

						if (realIndex != -1) {
							Object value = annotationEntityHelper.setEmbeddableEntityValueByColumn(instance, columnData.getData().get(realIndex), columnData.getField());
							if (value != null) {
								hasData = true;
							}
						}
					}

					// The embeddable field is set only when at least one value set on the instance
					// was non-null, so an entity without embeddable data keeps whatever its
					// constructor gave that field.
					if (hasData) {
						T annotationEntity = list.get(i);
						annotationEntityHelper.setEntityValueByColumn(annotationEntity, instance, entityInfo.getFieldName());
					}
				}
			}
		}

		return list;
	}

	/**
	 * Process data columns that are not written in class.
	 */
	private void processAdditionalEmbeddedFields(Class clazz,
	                                             List<DataColumn> dataColumns,
	                                             Map<EmbeddableEntityInfo, TableData> embeddableTablesMap) {

		// getDeclaredFields lists only fields declared on clazz itself, so a column matching an
		// inherited field counts as not written in the class.
		final Field[] declaredFields = clazz.getDeclaredFields();

		for (Iterator<DataColumn> iterator = dataColumns.iterator(); iterator.hasNext(); ) {

			DataColumn dataColumn = iterator.next();

			// Every column without a matching declared field is removed from the list; if an
			// embeddable class declares a field of that name, its values are first copied into
			// that embeddable table as an additional column, named after the column for both label
			// and field.
			if (!hasFieldWithName(declaredFields, dataColumn.getName())) {
				TableData tableData = findTableDataByColumnName(dataColumn.getName(), embeddableTablesMap);

				if (tableData != null) {
					ColumnData columnData = new ColumnData(dataColumn.getName(), dataColumn.getName());
					columnData.getData().addAll(dataColumn.getData());
					columnData.setAdditional(true);

					tableData.getColumnsData().add(columnData);
				}

				iterator.remove();
			}
		}
	}

	/**
	 * Returns the table of the first embeddable class, in map iteration order, that declares a
	 * field with this name, or null if none does.
	 */
	private TableData findTableDataByColumnName(String name,
	                                            Map<EmbeddableEntityInfo, TableData> embeddableTablesMap) {

		for (EmbeddableEntityInfo info : embeddableTablesMap.keySet()) {
			final Class embeddedEntityClass = info.getClazz();

			final Field[] declaredFields = embeddedEntityClass.getDeclaredFields();

			if (hasFieldWithName(declaredFields, name)) {
				return embeddableTablesMap.get(info);
			}
		}

		return null;
	}

	private boolean hasFieldWithName(Field[] fields, String name) {
		for (Field field : fields) {
			if (field.getName().equals(name)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Requires a public no-argument constructor; any reflection failure becomes
	 * DataCubeDBException naming the class.
	 */
	private <T extends AnnotationEntity> T createEntityInstance(Class<T> clazz) {
		try {
			return clazz.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
			throw new DataCubeDBException(INSTANCE_CREATION_ERROR_MSG + clazz);
		}
	}

	/**
	 * Same constructor rule and error as createEntityInstance, applied to embeddable classes.
	 */
	private <E> E createEmbeddableEntityInstance(Class<E> clazz) {
		try {
			return clazz.getConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			e.printStackTrace();
			throw new DataCubeDBException(INSTANCE_CREATION_ERROR_MSG + clazz);
		}
	}

	/**
	 * Builds a TableData whose first column is the table's primary key, also set as its primary
	 * column, followed by one column per field; each query appends one value per column for every
	 * row, so all lists stay aligned by row.
	 */
	private TableData getTableData(AnnotatedFieldsTable table, List ids, Connection connection) {

		TableData tableData = new TableData();

		ColumnData primaryColumn = new ColumnData(
				table.getPrimaryField().getColumn(), table.getPrimaryField().getField());

		tableData.getColumnsData().add(primaryColumn);
		tableData.setPrimaryColumn(primaryColumn);

		for (AnnotatedFieldInfo fieldInfo : table.getFields()) {
			tableData.getColumnsData().add(new ColumnData(fieldInfo.getColumn(), fieldInfo.getField()));
		}

		final List<String> columnsNames = table.getColumnsNames();
		final String primaryKeyName = table.getPrimaryField().getColumn();

		int indexTo;
		// Adding indexTo - indexFrom simply moves indexFrom to indexTo; an empty id list runs no
		// query and leaves every column empty.
		for (int indexFrom = 0; indexFrom < ids.size(); indexFrom += (indexTo - indexFrom)) {
			indexTo = indexFrom + BATCH_SIZE > ids.size() ? ids.size() : indexFrom + BATCH_SIZE;
			fillColumnsData(table.getTable(), columnsNames, primaryKeyName, ids, indexFrom, indexTo, connection, tableData.getColumnsData());
		}

		LOGGER.debug("Data has been selected from database.");

		return tableData;
	}

	/**
	 * Reads embeddable rows for the given parent ids and returns a TableData whose columns hold
	 * field values and whose primary column holds the matching parent ids, sorted. The primary
	 * column is not added to columnsData, so it is never copied onto an embeddable object.
	 */
	private TableData getEmbeddableTableData(EmbeddableFieldsTable table, List ids, String parentIdColumn, Connection connection) {
		final TableData tableData = new TableData();

		for (AnnotatedFieldInfo fieldInfo : table.getFields()) {
			tableData.getColumnsData().add(new ColumnData(fieldInfo.getColumn(), fieldInfo.getField()));
		}

		int indexFrom = 0;

		final ColumnData embeddablePrimaryColumn = new ColumnData(table.getEmbeddablePrimaryKey(), "embeddablePrimaryKeyField");
		final ColumnData primaryColumn = new ColumnData(parentIdColumn, "primaryField");

		tableData.setPrimaryColumn(primaryColumn);
		final List<String> columnsNames = table.getColumnsNames();
		// Appends the embeddable key to the list returned by getColumnsNames, so the query also
		// selects the key needed for the second lookup.
		columnsNames.add(embeddablePrimaryColumn.getColumn());

		final List<ColumnData> columnsData = tableData.getColumnsData();
		columnsData.add(embeddablePrimaryColumn);

		while (indexFrom < ids.size()) {
			int indexTo = indexFrom + BATCH_SIZE > ids.size() ? ids.size() : indexFrom + BATCH_SIZE;

			fillEmbeddableColumnsData(table.getPrimaryTable(), table.getTable(), columnsNames,
					parentIdColumn, table.getPrimaryKey(), table.getEmbeddablePrimaryKey(), ids, indexFrom,
					indexTo, connection, columnsData);

			indexFrom += (indexTo - indexFrom);
		}

		// Embeddable rows hold only their own key, so a second query maps those keys back to
		// parent ids in the primary table. The rows come back in result set order, so the parent
		// ids are sorted below to line up with the embeddable rows, which are ordered by parent id.
		if (!embeddablePrimaryColumn.getData().isEmpty()) {
			fillColumnsData(table.getPrimaryTable(), Lists.newArrayList(parentIdColumn), table.getPrimaryKey(),
					embeddablePrimaryColumn.getData(), 0, embeddablePrimaryColumn.getData().size(), connection,
					Lists.<ColumnData>newArrayList(primaryColumn));
		}

		// Parent ids not among the requested ids are dropped before the rest are sorted ascending
		// by natural order; ids.contains is a linear search per value.
		final ArrayLongList data = new ArrayLongList();
		for (int i = 0; i < primaryColumn.getData().size(); i++) {
			if (ids.contains(primaryColumn.getData().get(i))) {
				data.add((Long) primaryColumn.getData().get(i));
			}
		}

		primaryColumn.getData().clear();
		primaryColumn.getData().addAll(data);
		primaryColumn.getData().sort(null);

		// The embeddable key column is removed after use, so transformToEntities never tries to
		// set it on the embeddable object.
		columnsData.remove(embeddablePrimaryColumn);

		LOGGER.debug("Data has been selected from database.");

		return tableData;
	}

	/**
	 * Runs one query for the ids in [idsFrom, idsTo) and, for each result row, appends the value
	 * read under each ColumnData's column label, so every list grows by one per row in result set
	 * order. Any SQLException while reading becomes DataCubeDBException.
	 */
	private void fillColumnsData(String tableName, List<String> columnsNames,
	                             String primaryKeyName, List ids, int idsFrom,
	                             int idsTo, Connection connection, List<ColumnData> columnsData) {

		final String queryString = sqlQueryConstructor.constructQuery(tableName, columnsNames, primaryKeyName,
				ids, idsFrom, idsTo);

		LOGGER.debug(" *** SQL Query");
		LOGGER.debug(queryString);

		try (ResultSet resultSet = getResultSet(queryString, connection)) {
			while (resultSet.next()) {
				for (ColumnData columnData : columnsData) {
					Object object = resultSet.getObject(columnData.getColumn());
					columnData.getData().add(object);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataCubeDBException(SQL_EXCEPTION_ERROR_MSG);
		}
	}

	/**
	 * Same row-by-row fill as fillColumnsData, using the query built for an embeddable table
	 * joined to its primary table.
	 */
	private void fillEmbeddableColumnsData(String tableName, String embeddableTableName,
	                                        List<String> columnsNames, String parentIdColumn,
	                                        String primaryKey, String embeddablePrimaryKey,
	                                        List ids, int idsFrom, int idsTo,
	                                        Connection connection, List<ColumnData> columnsData) {

		final String queryString = sqlQueryConstructor.constructQueryForEmbeddableEntity(
				tableName, embeddableTableName, columnsNames, parentIdColumn, primaryKey, embeddablePrimaryKey,
				ids, idsFrom, idsTo);

		LOGGER.debug(" *** SQL Query");
		LOGGER.debug(queryString);

		try (ResultSet resultSet = getResultSet(queryString, connection)) {
			while (resultSet.next()) {
				for (ColumnData columnData : columnsData) {
					Object object = resultSet.getObject(columnData.getColumn());
					columnData.getData().add(object);
				}
			}

		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataCubeDBException(SQL_EXCEPTION_ERROR_MSG);
		}
	}

	/**
	 * Returns an open ResultSet that the caller must close; a failure to create or run the
	 * statement throws DataCubeDBException carrying the query text.
	 */
	private ResultSet getResultSet(String query, Connection connection) {

		try {
			// The Statement closes itself once the caller closes the returned ResultSet.
			final Statement statement = connection.createStatement();
			statement.closeOnCompletion();
			return statement.executeQuery(query);
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataCubeDBException("Couldn't execute query: " + query);
		}
	}

	/**
	 * Returns the data of the caller's column named after the primary field's field name, which
	 * the id filter and the query then read by position; if no column has that name,
	 * DataCubeDBException is thrown.
	 */
	private List getIdsByColumnName(AnnotatedFieldInfo primaryField, List<DataColumn> dataColumns) {
		for (DataColumn dataColumn : dataColumns) {
			if (dataColumn.getName().equals(primaryField.getField())) {
				return dataColumn.getData();
			}
		}

		throw new DataCubeDBException("Couldn't find id column. " + primaryField);
	}

	/*=================================== Internal interfaces =================================*/

	private interface TransformEntities<T extends AnnotationEntity> {
		/**
		 * Called once at the end of doGetEntities with the loaded tables to build the result list.
		 */
		List<T> transform(Map<String, TableData> tablesMap,
		                  Map<EmbeddableEntityInfo, TableData> embeddableTablesMap,
		                  AnnotatedFieldInfo primaryField);
	}

	private interface FilterIds {
		/**
		 * Receives a table's full key list and returns only the keys to query.
		 */
		List<Long> filter(List<Long> ids);
	}

	private interface TableTransformer {
		/**
		 * Called for each annotated table before it is checked for fields and queried; may return
		 * the table changed.
		 */
		AnnotatedFieldsTable transform(AnnotatedFieldsTable table);
	}

	/*=================================== Internal classes ====================================*/

	private static class TableData {
		/**
		 * For annotated tables the primary column is also the first entry here; for embeddable
		 * tables it is held only in primaryColumn.
		 */
		private final List<ColumnData> columnsData = Lists.newArrayList();
		private ColumnData primaryColumn;

		public ColumnData getPrimaryColumn() {
			return primaryColumn;
		}

		public void setPrimaryColumn(ColumnData primaryColumn) {
			this.primaryColumn = primaryColumn;
		}

		public List<ColumnData> getColumnsData() {
			return columnsData;
		}
	}

	private static class ColumnData {
		/**
		 * Label read from the result set in fillColumnsData and fillEmbeddableColumnsData.
		 */
		private final String column;
		/**
		 * Name passed to the helper when this column's value is set on an entity.
		 */
		private final String field;
		/**
		 * Row-aligned values read from the result set, or copied from a data column when
		 * additional is set.
		 */
		private List<Object> data = Lists.newArrayList();
		/**
		 * True for columns taken from the caller's data columns; transformToEntities then indexes
		 * them by entity position instead of by matching row.
		 */
		private boolean additional = false;

		private ColumnData(String column, String field) {
			this.column = column;
			this.field = field;
		}

		public String getColumn() {
			return column;
		}

		public String getField() {
			return field;
		}

		public List<Object> getData() {
			return data;
		}

		public boolean isAdditional() {
			return additional;
		}

		public void setAdditional(boolean additional) {
			this.additional = additional;
		}
	}

	private static class EmbeddableEntityInfo {
		/**
		 * Keys embeddableTablesMap; equals and hashCode are not overridden, so keys compare by
		 * identity and the map is read only through its own key set.
		 */
		private final Class clazz;
		private final String fieldName;

		private EmbeddableEntityInfo(Class clazz, String fieldName) {
			this.clazz = clazz;
			this.fieldName = fieldName;
		}

		public Class getClazz() {
			return clazz;
		}

		public String getFieldName() {
			return fieldName;
		}
	}
}
