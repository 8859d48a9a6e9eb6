package com.lanteno.analysis.datacube.api;

import com.google.common.base.Optional;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * DataCubePersister is used to read and write {@link DataCube}s to an underlining storage.
 */
public interface DataCubePersister {

    /**
     * Chooses whether a container read goes to the row side or the column side of the cube.
     */
    enum DataContainerType {
        ROWS, COLUMNS
    }

    /**
     * Saves the specified Data Cube to the underlining storage.
     *
     * @param dataCube Data Cube to write.
     * @return Data Cube Reference, that can be used to read this Data Cube later
     */
    DataCubeReference persist(DataCube dataCube);

    /**
     * Reads Data Cube from previously saved storage.
     *
     * @param fullyDetailed - returns only DataContainers for rows and columns, without annotations and arrays
     * @return filtered Data Cube, persisted to the underlining storage.
     */
    DataCube read(DataCubeQuery filter, boolean fullyDetailed);

    /**
     * Reads Data Cube from previously saved storage.
     *
     * @param fullyDetailed - returns only DataContainers for rows and columns, without annotations and arrays
     * @return filtered Data Cube, persisted to the underlining storage.
     */
    @Deprecated
    DataCube readWithOverhead(DataCubeQuery filter, boolean fullyDetailed);

    /**
     * Reads Data Cube from previously saved storage.
     *
     * @param rowsQuery          the object defining annotations and matrices to read
     * @param columnQuery        the object defining annotations and matrices to read
     * @param fullyDetailedCells - returns only DataContainers for rows and columns, without annotations and arrays
     * @return filtered Data Cube, persisted to the underlining storage.
     */
    DataCube read(DataContainerQuery rowsQuery, DataContainerQuery columnQuery, boolean fullyDetailedCells);

    /**
     * Returns DataContainer for a given row or column id.
     *
     * @param ids the list of row or columns ids to return data for
     */
    DataContainer readDataContainer(SortedSet<Long> ids, DataContainerType type);

    /**
     * Reads the row or column container described by the query rather than by a list of ids.
     */
    DataContainer readDataContainer(DataContainerQuery sftpQuery, DataContainerType type);

    /**
     * Refreshes a previously read DataCube wirth some more data cells, annotations,e.t.c
     *
     * @param dataCube an already read DataCube
     * @param query    rows and columns indexes to read, i.e. the same query used to read a DataCube previously
     * @return the given data cube with more data in
     */
    DataCube appendWithMoreContent(DataCube dataCube, DataCubeQuery query);

    /**
     * Retrieves information on which indexes of Data cube rows are saved in the backend
     *
     * @return indexes of rows with saved data
     */
    LinkedHashSet<Integer> readDataCubeViewIndexes();

    /**
     * Reads Data Cube meta data
     *
     * @return data cube meta data
     */
    DataCubeMetaData readDataCubeMetaData();

    /**
     * Reads Data Cube description
     *
     * @return data cube description
     */
    DataCubeDescription readDataCubeDescription(
            boolean readRowsDescription, boolean readColumnsDescription,
            boolean readMatrixDescriptions, boolean readAttributes);

    /**
     * Reads stored separated matrices
     *
     * @param matrixNames is required matrices
     * @return read matrices
     */
    Map<String, Matrix> readMatrices(Optional<Set<String>> matrixNames);

    /**
     * Removes all data cube files/db records
     */
    void removeDataCube();

}
