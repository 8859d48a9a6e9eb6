/*
 * Reads data cubes from a local target folder like its base class, but fills the row and column
 * annotations with entities loaded from a database described by a
 * DatabasePersistenceConfiguration. Each createDataCube override takes the id column data and data
 * columns of the given row and column info containers. It asks DBDataContainerService for entities
 * of the configured annotation class, optionally restricted to given ids and column names, and
 * loads them into fresh IdentityDataContainers that form the new cube. read first adds the
 * annotation classes' secondary id columns to the query. The other container, metadata and
 * description entry points throw NotImplementedException.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.collect.Sets;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.impl.db.AnnotationEntityHelper;
import com.lanteno.analysis.datacube.impl.db.DBAnnotationHandler;
import com.lanteno.analysis.datacube.impl.db.DBDataContainerService;
import com.lanteno.analysis.datacube.impl.db.DBDataContainerServiceImpl;
import com.lanteno.analysis.datacube.impl.db.DatabasePersistenceConfiguration;
import com.lanteno.analysis.datacube.impl.db.IdentityDataContainer;
import com.lanteno.analysis.datacube.impl.db.NewGridDataCubeHandler;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.DataCubeGridHandler;
import com.lanteno.analysis.datacube.internal.DataCubeVersionService;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

public class DBLocalDataCubePersister extends LocalDataCubePersister {
    
    private static final Logger LOGGER = Logger.getLogger(DBLocalDataCubePersister.class);

    private static final String NOT_IMPLEMENTED_ERROR_MSG = "Not implemented.";

    /**
     * Supplies the row and column annotation classes and the data source used by every database
     * lookup here.
     */
    private final DatabasePersistenceConfiguration dpc;
    private final DataCubeAnnotationHandler annotationHandlerForRows;
    private final DataCubeAnnotationHandler annotationHandlerForCols;
    private final DBDataContainerService dbDataContainerService;
    /**
     * Grid handlers built once per annotation class and returned on every call of
     * getGridHandlerForRows and getGridHandlerForColumns.
     */
    private final DataCubeGridHandler dataCubeGridHandlerColumns;
    private final DataCubeGridHandler dataCubeGridHandlerRows;
    private final AnnotationEntityHelper annotationEntityHelper = new AnnotationEntityHelper();

    /**
     * Reads the annotation classes and data source from the configuration once, building the
     * database-backed helpers up front; a null configuration fails here with NullPointerException.
     */
    public DBLocalDataCubePersister(
                                      File target,
                                      DatabasePersistenceConfiguration databasePersistenceConfiguration) {

        super(target);

        dpc = databasePersistenceConfiguration;

        annotationHandlerForRows = new DBAnnotationHandler(dpc.getRowAnnotationClass());
        annotationHandlerForCols = new DBAnnotationHandler(dpc.getColumnAnnotationClass());
        dbDataContainerService = new DBDataContainerServiceImpl(dpc.getDataSource());

        dataCubeGridHandlerColumns = new NewGridDataCubeHandler(dpc.getColumnAnnotationClass());
        dataCubeGridHandlerRows = new NewGridDataCubeHandler(dpc.getRowAnnotationClass());
    }

    /**
     * Adds the secondary id column names of both annotation classes to the caller's query before
     * super.read runs, so those columns are requested along with the caller's own; the names pass
     * through sets, so a name listed twice is added once.
     */
    @Override
    public DataCube read(final DataCubeQuery query, final boolean trim) {
        List<String> secondaryIdsForRows = annotationEntityHelper.getSecondaryIdColumnsNames(dpc.getRowAnnotationClass());
        List<String> secondaryIdsForColumns = annotationEntityHelper.getSecondaryIdColumnsNames(dpc.getColumnAnnotationClass());
        query.addRowAnnotationColumnNames(Sets.newHashSet(secondaryIdsForRows));
        query.addColumnAnnotationColumnNames(Sets.newHashSet(secondaryIdsForColumns));
        return super.read(query, trim);
    }

    /**
     * Not supported for database-backed cubes; always throws NotImplementedException.
     */
    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {

        throw new NotImplementedException("readWithOverhead method is not implemented.");
    }

    /**
     * Of the read entry points overridden here, only read(DataCubeQuery, boolean) returns a cube;
     * this one and the container, view index, metadata, description and append methods below throw
     * NotImplementedException unconditionally.
     */
    @Override
    public DataCube read(DataContainerQuery rowAnnotationQuery, DataContainerQuery columnAnnotationQuery, boolean trim) {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public DataContainer readDataContainer(SortedSet<Long> ids, DataCubePersister.DataContainerType type) {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public DataContainer readDataContainer(DataContainerQuery query, DataCubePersister.DataContainerType type) {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public DataCube appendWithMoreContent(DataCube originalCube, DataCubeQuery query) {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public LinkedHashSet<Integer> readDataCubeViewIndexes() {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public DataCubeMetaData readDataCubeMetaData() {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    @Override
    public DataCubeDescription readDataCubeDescription(boolean fetchRowsDescription, boolean fetchColumnsDescription, boolean fetchMatrixDescription, boolean fetchAttributes) {

        throw new NotImplementedException(NOT_IMPLEMENTED_ERROR_MSG);
    }

    /**
     * Asks DataCubeVersionService for a database annotation handler for the given cube version and
     * the configured row annotation class.
     */
    @Override
    protected DataCubeAnnotationHandler getAnnotationsHandlerForRows(DataCubeVersion version) {
        return DataCubeVersionService.getDbDataCubeAnnotationsHandler(version, dpc.getRowAnnotationClass());
    }

    /**
     * Same lookup for the configured column annotation class.
     */
    @Override
    protected DataCubeAnnotationHandler getAnnotationsHandlerForColumns(DataCubeVersion version) {
        return DataCubeVersionService.getDbDataCubeAnnotationsHandler(version, dpc.getColumnAnnotationClass());
    }

    /**
     * Passes each info container's id column data and data-only columns, with the annotation
     * class, to getEntities, then rebuilds both containers from the returned entities. Attributes
     * of the info containers' data columns are then copied onto same-named columns of the new
     * containers, which start with only the class's column definitions.
     */
    @Override
    protected DataCube createDataCube(String name, DataContainer rowsInfo, DataContainer columnsInfo) {
        List colEntities = dbDataContainerService.getEntities(columnsInfo.getIdColumnData(), columnsInfo.getDataOnlyColumns(), dpc.getColumnAnnotationClass());
        List rowEntities = dbDataContainerService.getEntities(rowsInfo.getIdColumnData(), rowsInfo.getDataOnlyColumns(), dpc.getRowAnnotationClass());
        DataContainer rowsDataContainer = createDataContainer(dpc.getRowAnnotationClass());
        addEntitiesToContainer(rowsDataContainer, rowEntities);
        /* Copy data columns properties from container */
        copyDataColumnsAttributes(rowsDataContainer, rowsInfo);
        DataContainer colsDataContainer = createDataContainer(dpc.getColumnAnnotationClass());
        addEntitiesToContainer(colsDataContainer, colEntities);
        /* Copy data columns properties from container */
        copyDataColumnsAttributes(colsDataContainer, columnsInfo);
        return createTypedDataCube(name, rowsDataContainer, colsDataContainer);
    }
 
    /**
     * Like the first variant, but the lookups also receive explicit row and column id lists; no
     * column attributes are copied from the info containers, so the new containers carry only what
     * initDataColumns and the entities give them.
     */
    @Override
    protected DataCube createDataCube(String name, DataContainer rowsInfo, DataContainer columnsInfo,
                                      List<Long> rowsIds, List<Long> columnsIds) {
        List rowEntities = dbDataContainerService.getEntities(rowsInfo.getIdColumnData(), rowsInfo.getDataOnlyColumns(),
                                                              dpc.getRowAnnotationClass(), rowsIds);
        List columnEntities = dbDataContainerService.getEntities(columnsInfo.getIdColumnData(), 
        		                                                 columnsInfo.getDataOnlyColumns(), 
        		                                                 dpc.getColumnAnnotationClass(), columnsIds);

        DataContainer rowsDataContainer = createDataContainer(dpc.getRowAnnotationClass());
        addEntitiesToContainer(rowsDataContainer, rowEntities);
        DataContainer columnsDataContainer = createDataContainer(dpc.getColumnAnnotationClass());
        addEntitiesToContainer(columnsDataContainer, columnEntities);

        return createTypedDataCube(name, rowsDataContainer, columnsDataContainer);
    }

    /**
     * Variant restricted to the given row and column names; column attributes are copied from the
     * info containers as in the first variant.
     */
    @Override
    protected DataCube createDataCube(String name, DataContainer rowsInfo, DataContainer columnsInfo,
                                                   Set<String> rowColumnNames, Set<String> colColumnNames) {
        List colEntities = dbDataContainerService.getEntities(columnsInfo.getIdColumnData(), columnsInfo.getDataOnlyColumns(), dpc.getColumnAnnotationClass(), colColumnNames);
        List rowEntities = dbDataContainerService.getEntities(rowsInfo.getIdColumnData(), rowsInfo.getDataOnlyColumns(), dpc.getRowAnnotationClass(), rowColumnNames);
        DataContainer rowsDataContainer = createDataContainer(dpc.getRowAnnotationClass());
        addEntitiesToContainer(rowsDataContainer, rowEntities);
        /* Copy data columns properties from container */
        copyDataColumnsAttributes(rowsDataContainer, rowsInfo);
        DataContainer colsDataContainer = createDataContainer(dpc.getColumnAnnotationClass());
        addEntitiesToContainer(colsDataContainer, colEntities);
        /* Copy data columns properties from container */
        copyDataColumnsAttributes(colsDataContainer, columnsInfo);
        return createTypedDataCube(name, rowsDataContainer, colsDataContainer);
    }

    /**
     * Combines both restrictions, ids and column names; like the id-only variant, it copies no
     * column attributes.
     */
    @Override
    protected DataCube createDataCube(String name, DataContainer rowsInfo, DataContainer columnsInfo,
                                                   List<Long> rowsIds, List<Long> columnsIds,
                                                   Set<String> rowColumnNames, Set<String> colColumnNames) {
        List rowEntities = dbDataContainerService.getEntities(rowsInfo.getIdColumnData(), rowsInfo.getDataOnlyColumns(),
                                                              dpc.getRowAnnotationClass(), rowsIds, rowColumnNames);
        List columnEntities = dbDataContainerService.getEntities(columnsInfo.getIdColumnData(), 
        		                                                 columnsInfo.getDataOnlyColumns(), 
        		                                                 dpc.getColumnAnnotationClass(), columnsIds, colColumnNames);

        DataContainer rowsDataContainer = createDataContainer(dpc.getRowAnnotationClass());
        addEntitiesToContainer(rowsDataContainer, rowEntities);
        DataContainer columnsDataContainer = createDataContainer(dpc.getColumnAnnotationClass());
        addEntitiesToContainer(columnsDataContainer, columnEntities);

        return createTypedDataCube(name, rowsDataContainer, columnsDataContainer);
    }

    /**
     * Returns the same NewGridDataCubeHandler instance on each call, built for the row annotation
     * class.
     */
    @Override
    protected DataCubeGridHandler getGridHandlerForRows() {
        return dataCubeGridHandlerRows;
    }

    @Override
    protected DataCubeGridHandler getGridHandlerForColumns() {
        return dataCubeGridHandlerColumns;
    }

    /**
     * Adds entities in list order, the order getEntities returned them.
     */
    private <T extends AnnotationEntity> void addEntitiesToContainer(DataContainer<T> dataContainer, List<T> entities) {
        for (T entity : entities) {
            dataContainer.addEntity(entity);
        }
    }

    /**
     * Binds the raw containers built above to matching type parameters so DataCube.createDataCube
     * can be called with typed containers.
     */
    private <Row extends AnnotationEntity, Col extends AnnotationEntity> DataCube<Row, Col> createTypedDataCube(String name, DataContainer<Row> rows, DataContainer<Col> cols) {
        return DataCube.createDataCube(name, rows, cols);
    }

    /**
     * initDataColumns runs before any entity is added, giving the container the class's columns;
     * copyDataColumnsAttributes relies on these to find target columns by name.
     */
    private <T extends AnnotationEntity> DataContainer<T> createDataContainer(Class<T> clazz) {
        IdentityDataContainer<T> dataContainer = new IdentityDataContainer<>();
        dataContainer.initDataColumns(clazz);
        return dataContainer;
    }

    /**
     * For each data-only column of from, sets every one of its attributes on the same-named column
     * of to; columns with no attributes, or with no same-named column in to, are skipped.
     */
    private void copyDataColumnsAttributes(DataContainer to, DataContainer from) {
        List<DataColumn> columns = from.getDataOnlyColumns();
        for (DataColumn column : columns) {
            String columnName = column.getName();
            DataColumn toColumn = to.getColumn(columnName);
            SortedMap<String, Serializable> attributes = column.getAttributes();

            if (attributes.size() > 0 && toColumn != null) {
                for (String key : attributes.keySet()) {
                    toColumn.setAttribute(key, attributes.get(key));
                }
            }
        }
    }
}
