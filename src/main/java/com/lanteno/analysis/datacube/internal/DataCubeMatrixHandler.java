package com.lanteno.analysis.datacube.internal;

import com.google.common.base.Optional;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * Writes and reads the sheets (matrices) of a persisted data cube, keyed by sheet name.
 */
public interface DataCubeMatrixHandler {

    /**
     * A LinkedHashMap, so the sheets are handed over in their insertion order.
     */
    void writeMatrixData(LinkedHashMap<String, Matrix> matrixData) throws IOException;

    Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData) throws IOException;

    /**
     * Reads the cells of the given row and column IDs; the grids are the stored IDs in storage
     * order. An absent matricesToRead reads every sheet.
     */
    Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData, List<Long> rowGrid, List<Long> colGrid,
                                       SortedSet<Long> rowIds, SortedSet<Long> columnIds,
                                       Optional<Set<String>> matricesToRead) throws IOException;

    /**
     * Same as the overload above, but the ID lists need not be sorted.
     */
    Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData, List<Long> rowGrid, List<Long> colGrid,
                                       List<Long> rowIds, List<Long> columnIds,
                                       Optional<Set<String>> matricesToRead) throws IOException;

    /**
     * Reads the cells at the given row and column positions.
     */
    Map<String, Matrix> readMatrixDataTrimmed(DataCubeMetaDataHandler.MetaData metaData, List<Integer> rowIndexes,
                                              List<Integer> columnIndexes,
                                              Optional<Set<String>> matricesToRead) throws IOException;
}
