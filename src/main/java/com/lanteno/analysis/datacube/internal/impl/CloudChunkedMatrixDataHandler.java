/*
 * Reads datacube matrices from cloud storage when all sheets share one sequence of chunk files,
 * chunks/chunk_<index>.bin under the cube path. Inside a chunk, each row is stored as that row of
 * every sheet in sheetInfo order, so both read paths compute offsets from the combined row size of
 * all sheets. A read creates one Matrix per sheet, registers byte ranges and decoding callbacks
 * with the downloader, calls downloadChunks once and returns the map. The downloader, path and
 * chunk size are exposed through getters for the per-matrix subclass.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Specific implementation of Chunked data handler.
 */
public class CloudChunkedMatrixDataHandler implements DataCubeMatrixHandler {


    private static final String CHUNK_FILE_PREFIX = "chunk_";
    private static final String CHUNK_FILE_POSTFIX = ".bin";

    /**
     * chunkSize is the number of rows per chunk file; it gives both a row's chunk index and its
     * position inside that file.
     */
    private CloudDataCubeDownloader cloudDataCubeDownloader;
    private CloudStorageItemReference cloudDatacubePath;
    private int chunkSize;


    public CloudChunkedMatrixDataHandler(CloudDataCubeDownloader cloudDataCubeDownloader, CloudStorageItemReference cloudDatacubePath, int chunkSize) {
        this.cloudDataCubeDownloader = cloudDataCubeDownloader;
        this.cloudDatacubePath = cloudDatacubePath;
        this.chunkSize = chunkSize;
    }

    /**
     * Bytes that one stored row takes across all sheets, summed from each sheet's row size for its
     * type. The helper's IOException is rethrown as DataCubeException because this method declares
     * no checked exceptions.
     */
    private static long getRowSizeForAllMatrices(DataCubeMetaDataHandler.MetaData metaData) {
        long count = 0;
        try {
            for (DataCubeMetaDataHandler.MatrixSheetInfo info : metaData.sheetInfo) {
                count += MatrixDataHandlerHelper.getRowSizeByType(info.sheetDataType, metaData.colCount);
            }
        } catch (IOException e) {
            throw new DataCubeException(e);
        }
        return count;
    }

    @Override
    public void writeMatrixData(LinkedHashMap<String, Matrix> matrixData) throws IOException {
        throw new NotImplementedException("writeMatrixData not implemented for CloudChunkedMatrixDataHandler");
    }

    @Override
    public Map<String, Matrix> readMatrixData(final DataCubeMetaDataHandler.MetaData metaData) throws IOException {
        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        // All matrices are created before any download is registered, so the callbacks can look
        // them up by sheet name.
        final LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<String, Matrix>();
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount));
        }
        // Combined size of one row over all sheets; a full chunk file spans chunkSize times this.
        long rowSize = getRowSizeForAllMatrices(metaData);

        // One iteration per chunk file: with rowCount 250 and chunkSize 100, the chunks starting
        // at rows 0, 100 and 200 are requested.
        for (int rowIndex = 0; rowIndex < metaData.rowCount; rowIndex += this.chunkSize) {
            int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, this.chunkSize);
            CloudStorageItemReference cloudStorageFileName = getCloudStorageFileName(chunkIndex);
            // The loop variable changes, so its value is frozen into final locals for the
            // anonymous Action.
            final int finalRowIndex = rowIndex;
            final int endRowIndex = (rowIndex + this.chunkSize > metaData.rowCount) ? metaData.rowCount : rowIndex + this.chunkSize; // handle last chunk that may be not full

            // Each chunk is requested from offset 0 over a full chunk of combined rows. For each
            // row from startIndex to endIndex - 1, the callback decodes one row of every sheet in
            // sheetInfo order, matching the interleaved layout.
            cloudDataCubeDownloader.addChunk(cloudStorageFileName, 0L, this.chunkSize * rowSize, new CloudDataCubeDownloader.Action() {
                private final int startIndex = finalRowIndex;
                private final int endIndex = endRowIndex;
                @Override
                public void apply(ByteBuffer data) {
                    try {
                        for (int internalRowIndex = startIndex; internalRowIndex < endIndex; internalRowIndex++) {
                            for (DataCubeMetaDataHandler.MatrixSheetInfo info : metaData.sheetInfo) {
                                MatrixDataHandlerHelper.appendWithRowOfType(data, matrixSheets.get(info.sheetName), info.sheetDataType, metaData.colCount, internalRowIndex);
                            }
                        }
                    } catch (IOException e) {
                        throw new DataCubeException(e);
                    }
                }
            });
        }

        // A single download call after all chunks are registered; the callbacks fill the matrices.
        cloudDataCubeDownloader.downloadChunks();
        return matrixSheets;
    }

    @Override
    public Map<String, Matrix> readMatrixData(final DataCubeMetaDataHandler.MetaData metaData,
                                              final List<Long> rowGrid,
                                              final List<Long> colGrid,
                                              final SortedSet<Long> rowIds,
                                              final SortedSet<Long> columnIds,
                                              final Optional<Set<String>> matricesToRead) throws IOException {
        // SortedSet IDs become ascending lists for the list overload, and sets cannot trip its
        // duplicate checks.
        return readMatrixData(metaData, rowGrid, colGrid, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds), matricesToRead);
    }

    @Override
    public Map<String, Matrix> readMatrixData(final DataCubeMetaDataHandler.MetaData metaData,
                                              final List<Long> rowGrid,
                                              final List<Long> colGrid,
                                              final List<Long> rowIds,
                                              final List<Long> columnIds,
                                              final Optional<Set<String>> matricesToRead) throws IOException {
        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        // Duplicate IDs are rejected, e.g. row IDs [2, 2] give a HashSet of size 1 against a list
        // of size 2.
        if (columnIds != null && new HashSet<>(columnIds).size() != columnIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in column IDs: " + Arrays.toString(columnIds.toArray()));
        }
        if (rowIds != null && new HashSet<>(rowIds).size() != rowIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in row IDs: " + Arrays.toString(rowIds.toArray()));
        }

        // An absent Optional becomes null, which below means every sheet is read.
        Set<String> sheetsToRead = matricesToRead.orNull();

        // If the ID counts equal the grid sizes and the sheet filter is absent or as large as
        // sheetInfo, the full read is used instead.
        if (colGrid.size() == columnIds.size() && rowGrid.size() == rowIds.size() &&
                (sheetsToRead == null || metaData.sheetInfo.size() == sheetsToRead.size())) {
            return readMatrixData(metaData);
        }

        // Only the selected sheets get a matrix, each sized to the whole cube.
        final LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<String, Matrix>();

        final List<Integer> columnIndexes = new ArrayList<>(columnIds.size());
        final List<Integer> rowIndexes = new ArrayList<>(rowIds.size());
        MatrixDataHandlerHelper.fillIndexesByGridIds(colGrid, columnIds, columnIndexes, "column");
        MatrixDataHandlerHelper.fillIndexesByGridIds(rowGrid, rowIds, rowIndexes, "row");
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead == null || sheetsToRead.contains(singleInfo.sheetName)) {
                matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount));
            }
        }

        // Sums value sizes over every sheet, not only the selected ones, because unselected sheets
        // still take bytes in each stored row.
        int totalDataTypeSize = 0;
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
            totalDataTypeSize += ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);
        }

        // Caches the per-sheet skip size, which depends only on the sheet, sheetInfo and column
        // count, so the helper runs once per sheet rather than once per row.
        Map<String, Integer> calculatedSkippedSizes = new HashMap<>();
        for (Integer rowIndex : rowIndexes) {
            int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, chunkSize);
            CloudStorageItemReference chunkFile = getCloudStorageFileName(chunkIndex);
            // With chunkSize 100, row 250 sits 50 rows into its chunk. For two sheets of 8 and 4
            // bytes with 10 columns, totalDataTypeSize is 12 and the row starts at 12 * 10 * 50 =
            // 6000.
            int rowPositionsToSkip = rowIndex % chunkSize;
            final int startRowPosition = totalDataTypeSize * metaData.colCount * rowPositionsToSkip;
            for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
                if (sheetsToRead == null || sheetsToRead.contains(singleSheet.sheetName)) {
                    int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);
                    final Matrix matrix = matrixSheets.get(singleSheet.sheetName);

                    int startRowPositionForCurrentMatrix;
                    int sizeOfSkippedRows;
                    if (calculatedSkippedSizes.containsKey(singleSheet.sheetName)) {
                        sizeOfSkippedRows = calculatedSkippedSizes.get(singleSheet.sheetName);
                    } else {
                        sizeOfSkippedRows = MatrixDataHandlerHelper.calculateSizeOfSkippedMatricesRows(singleSheet, metaData
                                .sheetInfo, metaData.colCount);
                        calculatedSkippedSizes.put(singleSheet.sheetName, sizeOfSkippedRows);
                    }
                    // The sheet's data in this row starts at the row's start plus the cached skip
                    // size for this sheet.
                    startRowPositionForCurrentMatrix = startRowPosition + sizeOfSkippedRows;

                    // The counts are equal only when every column is requested, so one range per
                    // sheet row is fetched instead of one per cell.
                    if (columnIndexes.size() == metaData.colCount) { // read full row
                        cloudDataCubeDownloader.addChunk(chunkFile, startRowPositionForCurrentMatrix, startRowPositionForCurrentMatrix + dataTypeSize * metaData.colCount,
                                resultData -> {
                                    try {
                                        MatrixDataHandlerHelper.appendWithRowOfType(resultData, matrix, singleSheet.sheetDataType, metaData.colCount, rowIndex);
                                    } catch (IOException e) {
                                        throw new DataCubeException(e);
                                    }
                                });
                    } else { // read per element
                        for (final Integer columnIndex : columnIndexes) {
                            // Per cell: column 3 of an 8-byte sheet lies 24 bytes after that
                            // sheet's start in the row.
                            int newPosition = startRowPositionForCurrentMatrix + (columnIndex * dataTypeSize);
                            cloudDataCubeDownloader.addChunk(chunkFile, newPosition, newPosition + dataTypeSize, resultData -> {
                                        try {
                                            Object value = MatrixDataHandlerHelper.readObjectOfType(resultData, singleSheet.sheetDataType);
                                            matrix.setItem(rowIndex, columnIndex, value);
                                        } catch (IOException e) {
                                            throw new DataCubeException(e);
                                        }
                                    }
                            );
                        }
                    }
                }
            }
        }

        // One download call after every range is registered; the callbacks fill the selected
        // matrices.
        cloudDataCubeDownloader.downloadChunks();
        return matrixSheets;
    }

    @Override
    public Map<String, Matrix> readMatrixDataTrimmed(DataCubeMetaDataHandler.MetaData metaData,
                                                     List<Integer> rowIndexes,
                                                     List<Integer> columnIndexes,
                                                     Optional<Set<String>> matricesToRead) throws IOException {
        throw new NotImplementedException("readMatrixDataTrimmed not implemented for CloudChunkedMatrixDataHandler");
    }

    /**
     * Used by CloudChunkedFilePerMatrixDataHandler, which builds its own file names and ranges but
     * drives the same downloader.
     */
    public CloudDataCubeDownloader getCloudDataCubeDownloader() {
        return cloudDataCubeDownloader;
    }

    public CloudStorageItemReference getCloudDatacubePath() {
        return cloudDatacubePath;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Chunk 3 resolves to chunks/chunk_3.bin under cloudDatacubePath, shared by all sheets.
     */
    private CloudStorageItemReference getCloudStorageFileName(int chunk) {
        String chunkFileName = getChunkFileName((long) chunk);
        return cloudDatacubePath.childReference("chunks/" + chunkFileName);
    }

    private String getChunkFileName(Long chunkIndex) {
        return new String(CHUNK_FILE_PREFIX + chunkIndex + CHUNK_FILE_POSTFIX);
    }

}
