/*
 * Reads chosen rows and columns of matrix sheets kept in cloud storage as row chunks, one binary
 * file per sheet and chunk. Each read method first gathers the distinct chunks its requested rows
 * fall into and queues them on the inherited downloader, targeting a new temporary folder. It then
 * runs the download and opens each chunk file, seeking to row and column byte offsets to fill one
 * Matrix per sheet. readMatrixData writes values at their original row and column positions in a
 * full-size matrix. readMatrixDataTrimmed writes them into a matrix sized to the request, indexed
 * by position in the request lists. When a request matches the full row count, column count and
 * sheet count, both methods return the inherited whole-cube read instead.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.impl.CloudDataCubeDownloader;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Handler that stages each call's chunk downloads in its own temporary folder and reads them back
 * with positioned channel reads.
 */
public class TestCloudChunkedFilePerMatrixDataHandler extends
        CloudChunkedFilePerMatrixDataHandler {

    private static final Logger LOG = Logger.getLogger(TestCloudChunkedFilePerMatrixDataHandler.class);

    public TestCloudChunkedFilePerMatrixDataHandler(CloudDataCubeDownloader cloudDataCubeDownloader, CloudStorageItemReference cloudDatacubePath, int chunkSize) {
        super(cloudDataCubeDownloader, cloudDatacubePath, chunkSize);
    }

    /**
     * The download step and the read step both build chunk paths here, so the two always agree on
     * the name, e.g. sheet "A" and chunk 3 give chunk_A_3.bin.
     */
    private static File getChunkFileForIndex(File targetFolder, String matrixName, int chunkIndex) {
        return new File(targetFolder, "chunk_" + matrixName + "_" + chunkIndex + ".bin");
    }

    /**
     * Takes row and column ids plus the grids they belong to; the returned map is keyed by sheet
     * name in metadata order because sheets are inserted while walking sheetInfo.
     */
    @Override
    public Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData,
                                              List<Long> rowGrid, List<Long> colGrid,
                                              List<Long> rowIds, List<Long> columnIds, Optional<Set<String>> matricesToRead) throws IOException {
        // A new folder per call keeps chunk files of concurrent or repeated reads apart.
        File targetFolder = Files.createTempDir();
        if (metaData.sheetInfo.isEmpty()) return new LinkedHashMap<String, Matrix>();

        // Duplicates show up as a size drop when copied into a set, e.g. [5, 7, 5] gives a set of
        // 2 against a list of 3.
        if (columnIds != null && new HashSet<Long>(columnIds).size() != columnIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in column IDs: " + Arrays.toString(columnIds.toArray()));
        }
        if (rowIds != null && new HashSet<Long>(rowIds).size() != rowIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in row IDs: " + Arrays.toString(rowIds.toArray()));
        }

        // An absent option becomes null, which the loops below treat as "read every sheet".
        Set<String> sheetsToRead = matricesToRead.orNull();

        // Only counts are compared here: as many ids as grid entries, and either no sheet filter
        // or a filter as large as the sheet list.
        if (colGrid.size() == columnIds.size() && rowGrid.size() == rowIds.size()
                && (sheetsToRead == null || metaData.sheetInfo.size() == sheetsToRead.size())) {
            return readMatrixData(metaData);
        }

        List<Integer> columnIndexes = new ArrayList<Integer>(columnIds.size());
        List<Integer> rowIndexes = new ArrayList<Integer>(rowIds.size());

        // The helper fills these lists from the grids and ids; from here on the values are used as
        // row and column positions inside the chunk files.
        MatrixDataHandlerHelper.fillIndexesByGridIds(colGrid, columnIds, columnIndexes, "column");
        MatrixDataHandlerHelper.fillIndexesByGridIds(rowGrid, rowIds, rowIndexes, "row");


        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)) {
                continue;
            }
            // Tracks chunks already queued for this sheet, so several rows with the same chunk
            // index add only one download.
            Set<Integer> chunkToLoad = Sets.newHashSet();
            for (Integer rowIndex : rowIndexes) {
                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, metaData.chunkSize);
                if (!chunkToLoad.contains(chunkIndex)) {
                    chunkToLoad.add(chunkIndex);
                    CloudStorageItemReference cloudStorageFileName = getCloudStorageFileName(chunkIndex, singleInfo.sheetName);
                    File chunkFileToDownload = getChunkFileForIndex(targetFolder, singleInfo.sheetName, chunkIndex);
                    getCloudDataCubeDownloader().addFile(cloudStorageFileName, chunkFileToDownload);
                    LOG.trace("Adding file to download: " + chunkFileToDownload);
                }
            }
        }
        // Both download calls run before any chunk is opened; a chunk that did not arrive is
        // caught by the exists check below.
        getCloudDataCubeDownloader().download();
        getCloudDataCubeDownloader().downloadChunks();

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<String, Matrix>();
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)) {
                continue;
            }
            final int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleInfo.sheetDataType);
            // Full-size matrix: values land at their original row and column indexes, so cells
            // outside the request keep the factory's initial content.
            Matrix matrix = Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount);
            FileChannel channel = null;
            try {
                // Starting at -1 forces the first row to open its chunk; the channel is then kept
                // while consecutive rows stay in the same chunk and reopened whenever the chunk
                // index changes.
                int chunkIndex = -1;
                for (Integer rowIndex : rowIndexes) {


                    int determinedIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                    if (chunkIndex != determinedIndex) {
                        chunkIndex = determinedIndex;
                        File chunkFile = getChunkFileForIndex(targetFolder, singleInfo.sheetName, chunkIndex);
                        if (!chunkFile.exists()) {
                            throw new IllegalStateException("Chunk is not downloaded: " + chunkFile);
                        }
                        // The previous chunk's channel is closed before the next one replaces it.
                        if (channel != null) {
                            channel.close();
                        }
                        channel = new FileInputStream(chunkFile).getChannel();
                    }
                    // Rows are stored one after another inside a chunk, each colCount *
                    // dataTypeSize bytes long; e.g. chunk size 100, row 250, 10 columns of 8 bytes
                    // gives 50 rows to skip and an offset of 8 * 10 * 50 = 4000.
                    int rowPositionsToSkip = rowIndex % super.getChunkSize();
                    int startRowPosition = dataTypeSize * metaData.colCount * rowPositionsToSkip;

                    // When the requested column count equals the cube's, the whole row is read in
                    // one pass from its start; otherwise each column is fetched with its own seek.
                    if (columnIndexes.size() == metaData.colCount) {
                        channel.position(startRowPosition);
                        MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, matrix.getType(), metaData.colCount, rowIndex);
                    } else {
                        for (Integer columnIndex : columnIndexes) {
                            // Each cell sits dataTypeSize bytes after the previous one, e.g.
                            // column 3 of 8-byte values starts 24 bytes into the row.
                            int newPosition = startRowPosition + columnIndex * dataTypeSize;

                            channel.position(newPosition);

                            Object value = ArrayPersistenceUtils.readObjectOfType(channel, matrix.getType());
                            matrix.setItem(rowIndex, columnIndex, value);
                        }
                    }
                }

            } catch (IOException e) {
                // I/O failures leave as DataCubeException; the finally block still closes the open
                // channel.
                throw new DataCubeException(e);
            } finally {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                }
            }
            matrixSheets.put(singleInfo.sheetName, matrix);
        }
        try {
            // A failed cleanup is only logged, so the matrices read so far are still returned.
            FileUtils.deleteDirectory(targetFolder);
        } catch (IOException e) {
            LOG.error("Removal of " + targetFolder + " was not successful, error:" + e.getMessage(), e);
        }
        return matrixSheets;
    }

    /**
     * Takes row and column positions directly, without grid lookup, and returns matrices holding
     * only the requested cells, with cell (row, column) meaning the row-th requested row and
     * column-th requested column.
     */
    @Override
    public Map<String, Matrix> readMatrixDataTrimmed(DataCubeMetaDataHandler.MetaData metaData, List<Integer> rowIndexes, List<Integer> columnIndexes, Optional<Set<String>> matricesToRead) throws IOException {
        File targetFolder = Files.createTempDir();
        if (metaData.sheetInfo.isEmpty()) return new LinkedHashMap<String, Matrix>();

        Set<String> sheetsToRead = matricesToRead.orNull();

        // Here the counts are compared with the cube's own row and column counts rather than with
        // grids.
        if (metaData.colCount == columnIndexes.size() && metaData.rowCount == rowIndexes.size()
                && (sheetsToRead == null || metaData.sheetInfo.size() == sheetsToRead.size())) {
            return readMatrixData(metaData);
        }

        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)) {
                continue;
            }
            Set<Integer> chunkToLoad = Sets.newHashSet();
            for (Integer rowIndex : rowIndexes) {
                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, metaData.chunkSize);
                if (!chunkToLoad.contains(chunkIndex)) {
                    chunkToLoad.add(chunkIndex);
                    CloudStorageItemReference cloudStorageFileName = getCloudStorageFileName(chunkIndex, singleInfo.sheetName);
                    File chunkFileToDownload = getChunkFileForIndex(targetFolder, singleInfo.sheetName, chunkIndex);
                    // The downloader's result is used only to decide whether to log the addition.
                    boolean uniqueAdded = getCloudDataCubeDownloader().addFile(cloudStorageFileName, chunkFileToDownload);
                    if (uniqueAdded) {
                        LOG.trace("Adding file to download: " + chunkFileToDownload);
                    }

                }
            }
        }
        getCloudDataCubeDownloader().download();
        getCloudDataCubeDownloader().downloadChunks();

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<String, Matrix>();
        int expectedRowsSize = rowIndexes.size();
        int expectedColsSize = columnIndexes.size();
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)) {
                continue;
            }
            final int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleInfo.sheetDataType);
            // Compact matrix sized by the request lists, not by the cube dimensions.
            Matrix matrix = Matrix.factory(singleInfo.sheetDataType, expectedRowsSize, expectedColsSize);
            FileChannel channel = null;
            try {
                int chunkIndex = -1;
                // Loop positions drive where values go, while rowIndexes.get(row) drives where
                // they are read from in the chunk file.
                for (int row = 0; row < expectedRowsSize; row++) {
                    Integer rowIndex = rowIndexes.get(row);


                    int determinedIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                    if (chunkIndex != determinedIndex) {
                        chunkIndex = determinedIndex;
                        File chunkFile = getChunkFileForIndex(targetFolder, singleInfo.sheetName, chunkIndex);
                        if (!chunkFile.exists()) {
                            throw new IllegalStateException("Chunk is not downloaded: " + chunkFile);
                        }
                        if (channel != null) {
                            channel.close();
                        }
                        channel = new FileInputStream(chunkFile).getChannel();
                    }
                    int rowPositionsToSkip = rowIndex % super.getChunkSize();
                    int startRowPosition = dataTypeSize * metaData.colCount * rowPositionsToSkip;

                    if (expectedColsSize == metaData.colCount) {
                        channel.position(startRowPosition);
                        // Passes the loop position, not rowIndex, so the row lands at its place in
                        // the compact matrix.
                        MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, matrix.getType(), metaData.colCount, row);
                    } else {
                        for (int column = 0; column < expectedColsSize; column++) {
                            Integer columnIndex = columnIndexes.get(column);

                            int newPosition = startRowPosition + columnIndex * dataTypeSize;

                            channel.position(newPosition);

                            Object value = ArrayPersistenceUtils.readObjectOfType(channel, matrix.getType());
                            // Stored at list positions, e.g. requesting columns [7, 2] puts column
                            // 7 in column 0 and column 2 in column 1.
                            matrix.setItem(row, column, value);
                        }
                    }
                }

            } catch (IOException e) {
                throw new DataCubeException(e);
            } finally {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                }
            }
            matrixSheets.put(singleInfo.sheetName, matrix);
        }
        try {
            FileUtils.deleteDirectory(targetFolder);
        } catch (IOException e) {
            LOG.error("Removal of " + targetFolder + " was not successful, error:" + e.getMessage(), e);
        }
        return matrixSheets;
    }
}
