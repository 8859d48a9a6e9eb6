/*
 * Reads datacube matrices from cloud storage when each matrix (sheet) has its own chunk files,
 * named by sheet and chunk index. It reuses the downloader, base path and chunk size kept by
 * CloudChunkedMatrixDataHandler. Both read paths create one Matrix per sheet and register byte
 * ranges with the downloader, each with a callback that decodes those bytes into that matrix. They
 * then call downloadChunks once and return the map. A subset read validates the requested IDs,
 * maps them to positional indexes through the grids, and uses the full read when everything is
 * requested.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Specific implementation of Chunked data handler that stores the chunks of each matrix in separate files.
 */
public class CloudChunkedFilePerMatrixDataHandler extends CloudChunkedMatrixDataHandler {

    private static final String CHUNK_FILE_PREFIX = "chunk_";
    private static final String CHUNK_FILE_POSTFIX = ".bin";

    public CloudChunkedFilePerMatrixDataHandler(CloudDataCubeDownloader cloudDataCubeDownloader, CloudStorageItemReference cloudDatacubePath, int chunkSize) {
        super(cloudDataCubeDownloader, cloudDatacubePath, chunkSize);
    }

    /**
     * Resolves chunk files under "chunks/" of the cube path, e.g. sheet "prices" and chunk 3 give
     * chunk_prices_3.bin, so every sheet has its own file sequence instead of the shared
     * chunk_3.bin names the parent class uses.
     */
    protected CloudStorageItemReference getCloudStorageFileName(int chunk, String matrixName) {

        String chunkFileName = getChunkFileName((long) chunk, matrixName);
        return super.getCloudDatacubePath().childReference("chunks/" + chunkFileName);
    }

    private String getChunkFileName(Long chunkIndex, String matrixName) {
        return CHUNK_FILE_PREFIX + matrixName + '_' + chunkIndex + CHUNK_FILE_POSTFIX;
    }

    @Override
    public Map<String, Matrix> readMatrixData(final DataCubeMetaDataHandler.MetaData metaData) throws IOException {
        // With no sheets there is nothing to download, so an empty map is returned without
        // touching the downloader.
        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        // Insertion order follows metaData.sheetInfo, so callers get sheets in stored order.
        final LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            final Matrix matrix = Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount);
            matrixSheets.put(singleInfo.sheetName, matrix);

            // Steps one chunk at a time: with rowCount 250 and chunkSize 100 the loop visits rows
            // 0, 100 and 200, registering three downloads for each sheet.
            for (int rowIndex = 0; rowIndex < metaData.rowCount; rowIndex += metaData.chunkSize) {
                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, metaData.chunkSize);
                CloudStorageItemReference cloudStorageFileName = getCloudStorageFileName(chunkIndex, singleInfo.sheetName);
                int rowSize = MatrixDataHandlerHelper.getRowSizeByType(singleInfo.sheetDataType, metaData.colCount);
                // The loop variable keeps changing, so its current value is copied into a final
                // local that the anonymous Action can capture.
                final int finalRowIndex = rowIndex;
                // In the 250-row example the last chunk covers rows 200 to 249, so endRowIndex is
                // 250 rather than 300.
                final int endRowIndex = (rowIndex + metaData.chunkSize > metaData.rowCount) ? metaData.rowCount : rowIndex + metaData.chunkSize; // handle last chunk that may be not full

                // The range always starts at offset 0 and spans a full chunk of chunkSize rows,
                // even for the last file. The callback decodes only rows startIndex to endIndex -
                // 1, calling appendWithRowOfType once per row on the same buffer.
                super.getCloudDataCubeDownloader().addChunk(cloudStorageFileName, 0L, metaData.chunkSize * rowSize, new CloudDataCubeDownloader.Action() {
                    private final int startIndex = finalRowIndex;
                    private final int endIndex = endRowIndex;
                    @Override
                    public void apply(ByteBuffer data) {
                        try {
                            for (int internalRowIndex = startIndex; internalRowIndex < endIndex; internalRowIndex++) {
                                MatrixDataHandlerHelper.appendWithRowOfType(data, matrix, singleInfo.sheetDataType, metaData.colCount, internalRowIndex);
                            }
                        } catch (IOException e) {
                            // apply declares no checked exceptions, so the IOException is wrapped.
                            throw new DataCubeException(e);
                        }
                    }
                });
            }
        }

        // Every range is registered before this single call; the matrices in the returned map are
        // filled by the callbacks and hold no read data before it.
        super.getCloudDataCubeDownloader().downloadChunks();
        return matrixSheets;
    }

    @Override
    public Map<String, Matrix> readMatrixData(final DataCubeMetaDataHandler.MetaData metaData,
                                              final List<Long> rowGrid,
                                              final List<Long> colGrid,
                                              final SortedSet<Long> rowIds,
                                              final SortedSet<Long> columnIds,
                                              final Optional<Set<String>> matricesToRead) throws IOException {
        // SortedSet IDs become lists in ascending order and go to the list overload. A set holds
        // no duplicates, so the duplicate checks there always pass for this entry point.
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

        // Duplicate IDs are rejected up front, e.g. column IDs [5, 7, 5] give a HashSet of size 2
        // against a list of size 3.
        if (columnIds != null && new HashSet<>(columnIds).size() != columnIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in column IDs: " + Arrays.toString(columnIds.toArray()));
        }
        if (rowIds != null && new HashSet<>(rowIds).size() != rowIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in row IDs: " + Arrays.toString(rowIds.toArray()));
        }

        // An absent Optional becomes null, which below means every sheet is read.
        Set<String> sheetsToRead = matricesToRead.orNull();

        // If the ID counts equal the grid sizes and the sheet filter is absent or as large as
        // sheetInfo, the request is treated as everything and handed to the full read.
        if (colGrid.size() == columnIds.size() && rowGrid.size() == rowIds.size() &&
                (sheetsToRead == null || metaData.sheetInfo.size() == sheetsToRead.size())) {
            return readMatrixData(metaData);
        }

        final LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();
        final List<Integer> columnIndexes = new ArrayList<>(columnIds.size());
        final List<Integer> rowIndexes = new ArrayList<>(rowIds.size());
        // Grid IDs are turned into positional row and column indexes, which then drive the byte
        // offsets.
        MatrixDataHandlerHelper.fillIndexesByGridIds(colGrid, columnIds, columnIndexes, "column");
        MatrixDataHandlerHelper.fillIndexesByGridIds(rowGrid, rowIds, rowIndexes, "row");

        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead == null || sheetsToRead.contains(singleInfo.sheetName)) {
                final int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleInfo.sheetDataType);
                // Sized to the whole cube so that every cell that is read keeps its original row
                // and column position.
                final Matrix matrix = Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount);
                CloudStorageItemReference chunkFile = null;
                // -1 marks that no chunk has been resolved yet. chunkFile is recomputed only when
                // a row falls into a different chunk than the previous row, so consecutive rows in
                // one chunk reuse the same reference.
                int chunkIndex = -1;
                for (final Integer rowIndex : rowIndexes) {
                    int determinedIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                    if (chunkIndex != determinedIndex) {
                        chunkIndex = determinedIndex;
                        chunkFile = getCloudStorageFileName(chunkIndex, singleInfo.sheetName);
                    }
                    // Offset of the row inside its chunk file: with chunkSize 100, row 250, 10
                    // columns and 8-byte values, 250 % 100 = 50, so the row starts at 8 * 10 * 50
                    // = 4000.
                    int rowPositionsToSkip = rowIndex % super.getChunkSize();
                    int startRowPosition = dataTypeSize * metaData.colCount * rowPositionsToSkip;
                    // Only the counts are compared: when as many columns are requested as the cube
                    // has, one range per row is fetched instead of one per cell.
                    if (columnIndexes.size() == metaData.colCount) { // read full row
                        super.getCloudDataCubeDownloader().addChunk(chunkFile, startRowPosition, startRowPosition + dataTypeSize * metaData.colCount,
                                resultData -> {
                                    try {
                                        MatrixDataHandlerHelper.appendWithRowOfType(resultData, matrix, matrix.getType(), metaData.colCount, rowIndex);
                                    } catch (IOException e) {
                                        throw new DataCubeException(e);
                                    }
                                });
                    } else { // read per element
                        for (final Integer columnIndex : columnIndexes) {
                            // Continuing the example, column 3 is read from bytes 4024 to 4032.
                            int newPosition = startRowPosition + (columnIndex * dataTypeSize);
                            super.getCloudDataCubeDownloader().addChunk(chunkFile, newPosition, newPosition + dataTypeSize, resultData -> {
                                try {
                                    Object value = MatrixDataHandlerHelper.readObjectOfType(resultData, matrix.getType());
                                    matrix.setItem(rowIndex, columnIndex, value);
                                } catch (IOException e) {
                                    throw new DataCubeException(e);
                                }
                            });
                        }
                    }
                }

                matrixSheets.put(singleInfo.sheetName, matrix);
            }
        }

        super.getCloudDataCubeDownloader().downloadChunks();
        return matrixSheets;
    }

    @Override
    public Map<String, Matrix> readMatrixDataTrimmed(DataCubeMetaDataHandler.MetaData metaData,
                                                     List<Integer> rowIndexes,
                                                     List<Integer> columnIndexes,
                                                     Optional<Set<String>> matricesToRead) throws IOException {
        throw new NotImplementedException("readMatrixDataTrimmed not implemented for CloudChunkedFilePerMatrixDataHandler");
    }

    @Override
    public void writeMatrixData(LinkedHashMap<String, Matrix> matrixData) throws IOException {
        throw new NotImplementedException("writeMatrixData not implemented for CloudChunkedMatrixDataHandler");
    }

}
