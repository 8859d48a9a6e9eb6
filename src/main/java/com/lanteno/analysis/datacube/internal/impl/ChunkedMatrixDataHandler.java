/*
 * Stores a set of same-sized named matrices (sheets) as binary chunk files, each holding a fixed
 * number of rows, and reads them back whole, by grid IDs, or by explicit positions. The writer
 * stores, for every row, that row of each sheet one after another, so one stored row takes the sum
 * of the sheets' value sizes times the column count. The full reader streams the chunks in order,
 * while the selective readers compute each row's byte offset inside its chunk and seek to it,
 * keeping one open channel per chunk until they finish. All readers rely on metaData.sheetInfo
 * listing the sheets in the order and with the types the writer used.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.datacube.internal.util.ArrayPersistenceUtils;
import com.lanteno.common.io.FileChannelHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.primitives.list.PrimitiveList;

/**
 * Each call opens and closes its own channels, so an instance carries nothing between calls beyond
 * the folder and the chunk size.
 */
public class ChunkedMatrixDataHandler implements DataCubeMatrixHandler {

    private File chunksFolder;

    /**
     * Rows per chunk file; readers must use the value the data was written with, because in-chunk
     * offsets come from rowIndex % chunkSize. A value of zero makes that modulo throw
     * ArithmeticException on the first row.
     */
    private final int chunkSize;

    public ChunkedMatrixDataHandler(File chunksFolder, int chunkSize) {
        this.chunksFolder = chunksFolder;
        this.chunkSize = chunkSize;
    }

    public File getChunksFolder() {
        return chunksFolder;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Reads every stored row of every sheet sequentially, relying on the channel position
     * advancing after each read instead of seeking. The result maps sheet names in sheetInfo order
     * to matrices of rowCount by colCount; with zero rows the matrices are created but no file is
     * opened.
     */
    @Override
    public Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData) throws IOException {

        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount));
        }

        FileChannel currentChunkChannel = null;
        for (int rowIndex = 0; rowIndex < metaData.rowCount; rowIndex++) {
            // A chunk is opened on the first row and at every multiple of chunkSize; with
            // chunkSize 100 and rowCount 250 that happens at rows 0, 100 and 200. A missing chunk
            // file makes FileInputStream throw FileNotFoundException.
            if (currentChunkChannel == null || rowIndex % chunkSize == 0) {

                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, chunkSize);
                File chunkFile = getChunkFileForIndex(chunksFolder, chunkIndex);

                if (currentChunkChannel != null && currentChunkChannel.isOpen()) {
                    currentChunkChannel.close();
                }

                currentChunkChannel = new FileInputStream(chunkFile).getChannel();
            }

            // Because reads are sequential, this sheet order has to match the byte order the
            // writer produced for each row.
            for (DataCubeMetaDataHandler.MatrixSheetInfo info : metaData.sheetInfo) {
                MatrixDataHandlerHelper.appendWithRowOfType(currentChunkChannel, matrixSheets.get(info.sheetName),
                        info.sheetDataType, metaData.colCount, rowIndex);
            }
        }

        // Closes the last chunk; earlier chunks are closed when the next one is opened.
        if (currentChunkChannel != null && currentChunkChannel.isOpen()) {
            currentChunkChannel.close();
        }

        return matrixSheets;
    }

    /**
     * Reader and writer both use this name, so chunk index 2 maps to chunk_2.bin inside the given
     * folder.
     */
    private File getChunkFileForIndex(File targetFolder, int chunkIndex) {
        return new File(targetFolder, "chunk_" + chunkIndex + ".bin");
    }

    /**
     * The sorted sets become lists in ascending order before delegating, so requested IDs are
     * processed in sorted order.
     */
    @Override
    public Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData, List<Long> rowGrid, List<Long> colGrid, SortedSet<Long> rowIds, SortedSet<Long> columnIds, Optional<Set<String>> matricesToRead) throws IOException {
        return readMatrixData(metaData, rowGrid, colGrid, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds), matricesToRead);
    }

    /**
     * Returns full-size matrices (rowCount by colCount) for the requested sheets only, filling
     * just the requested cells at their stored row and column positions and leaving the rest
     * untouched.
     */
    @Override
    public Map<String, Matrix> readMatrixData(DataCubeMetaDataHandler.MetaData metaData, List<Long> rowGrid, List<Long> colGrid, List<Long> rowIds, List<Long> columnIds, Optional<Set<String>> matricesToRead) throws IOException {
        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        // Comparing a HashSet's size with the list size detects repeats; for [3, 5, 3] the set has
        // 2 elements against 3, so this throws.
        if (columnIds != null && new HashSet<>(columnIds).size() != columnIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in column IDs: " + Arrays.toString(columnIds.toArray()));
        }
        if (rowIds != null && new HashSet<>(rowIds).size() != rowIds.size()) {
            throw new IllegalArgumentException("Duplicates detected in row IDs: " + Arrays.toString(rowIds.toArray()));
        }

        // An absent Optional becomes null, which the checks below treat as "read every sheet".
        Set<String> sheetsToRead = matricesToRead.orNull();

        // Only sizes are compared: when the request counts equal the grid counts and all sheets
        // are wanted, the sequential full read is used instead.
        if (colGrid.size() == columnIds.size() && rowGrid.size() == rowIds.size() && (sheetsToRead == null || (metaData.sheetInfo.size() == sheetsToRead.size()))) {
            return readMatrixData(metaData);
        }

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();

        List<Integer> columnIndexes = new ArrayList<>(columnIds.size());
        List<Integer> rowIndexes = new ArrayList<>(columnIds.size());

        MatrixDataHandlerHelper.fillIndexesByGridIds(colGrid, columnIds, columnIndexes, "column");
        MatrixDataHandlerHelper.fillIndexesByGridIds(rowGrid, rowIds, rowIndexes, "row");

        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if(sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)){
                continue;
            }
            matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount));
        }

        // Summed over all sheets, including unread ones, because each stored row contains every
        // sheet; sheets of 8 and 4 bytes give 12.
        int totalDataTypeSize = 0;
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
            totalDataTypeSize += ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);
        }

        Map<String, Integer> calculatedSkippedSizes = new HashMap<>();

        // One channel per chunk, opened on first use and kept open, so row indexes in any order
        // can return to an earlier chunk; every read seeks to an absolute position first, so
        // sharing a channel is harmless. All are closed in the finally block.
        Map<Integer, FileChannel> instantiatedChannels = new HashMap<>();

        try {
            int currentChunkIndex = -1;
            FileChannel channel = null;

            for (Integer rowIndex : rowIndexes) {
                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, chunkSize);

                if (!instantiatedChannels.containsKey(chunkIndex)) {
                    File chunkFile = getChunkFileForIndex(chunksFolder, chunkIndex);
                    instantiatedChannels.put(chunkIndex, new FileInputStream(chunkFile).getChannel());
                }

                if (currentChunkIndex == -1) {
                    currentChunkIndex = chunkIndex;
                }

                // Switches the working channel only when the chunk changes from the previous row.
                if (channel == null || currentChunkIndex != chunkIndex) {
                    channel = instantiatedChannels.get(chunkIndex);
                }

                currentChunkIndex = chunkIndex;

                // Offset of the row inside its chunk: with chunkSize 100, colCount 10 and 12 bytes
                // per cell group, row 250 is row 50 of its chunk and starts at 12 * 10 * 50 =
                // 6000.
                int rowPositionsToSkip = rowIndex % chunkSize;
                int startRowPosition = totalDataTypeSize * metaData.colCount * rowPositionsToSkip;

                for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
                    if(sheetsToRead != null && !sheetsToRead.contains(singleSheet.sheetName)){
                        continue;
                    }

                    Matrix matrix = matrixSheets.get(singleSheet.sheetName);
                    int sizeOfSkippedRows;
                    // Cached per sheet name, since the helper's arguments depend only on the
                    // sheet, not on the row.
                    if (calculatedSkippedSizes.containsKey(singleSheet.sheetName)) {
                        sizeOfSkippedRows = calculatedSkippedSizes.get(singleSheet.sheetName);
                    } else {
                        sizeOfSkippedRows = MatrixDataHandlerHelper.calculateSizeOfSkippedMatricesRows(singleSheet, metaData.sheetInfo, metaData.colCount);
                        calculatedSkippedSizes.put(singleSheet.sheetName, sizeOfSkippedRows);
                    }
                    int startRowPositionForCurrentMatrix = startRowPosition + sizeOfSkippedRows;
                    // When the column count equals the stored width, the row is read in one pass
                    // from the sheet's start, in stored column order.
                    if (columnIndexes.size() == metaData.colCount) {
                        channel.position(startRowPositionForCurrentMatrix);
                        MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, singleSheet.sheetDataType, metaData.colCount, rowIndex);
                    } else {
                        int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);

                        for (Integer columnIndex : columnIndexes) {
                            // Each cell is sought individually; for an 8-byte type, column 3 lies
                            // at the sheet's row start plus 24.
                            int newPosition = startRowPositionForCurrentMatrix + columnIndex * dataTypeSize;
                            channel.position(newPosition);
                            Object value = ArrayPersistenceUtils.readObjectOfType(channel, singleSheet.sheetDataType);
                            matrix.setItem(rowIndex, columnIndex, value);
                        }
                    }
                }
            }
        } finally {
            // Runs even when a read fails, so every chunk channel opened for this call is closed.
            for (FileChannel fileChannel : instantiatedChannels.values()) {
                if (fileChannel.isOpen()) {
                    fileChannel.close();
                }
            }
        }

        return matrixSheets;
    }

    /**
     * Returns compact matrices of rowIndexes.size() by columnIndexes.size(), where cell (row,
     * column) holds the stored value at (rowIndexes[row], columnIndexes[column]). Indexes are
     * positions, not grid IDs, and unlike the ID variant there is no duplicate check and no
     * full-read shortcut.
     */
    @Override
    public Map<String, Matrix> readMatrixDataTrimmed(DataCubeMetaDataHandler.MetaData metaData, List<Integer> rowIndexes, List<Integer> columnIndexes, Optional<Set<String>> matricesToRead) throws IOException {
        if (metaData.sheetInfo.size() == 0) {
            return new LinkedHashMap<>();
        }

        Set<String> sheetsToRead = matricesToRead.orNull();

        int rowsSize = rowIndexes.size();
        int columnsSize = columnIndexes.size();

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();

        for (DataCubeMetaDataHandler.MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            if(sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName)){
                continue;
            }
            // Sized to the selection rather than to the stored dimensions.
            matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, rowsSize, columnsSize));
        }

        int totalDataTypeSize = 0;
        for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
            totalDataTypeSize += ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);
        }

        Map<String, Integer> calculatedSkippedSizes = new HashMap<>();

        Map<Integer, FileChannel> instantiatedChannels = new HashMap<>();

        try {
            int currentChunkIndex = -1;
            FileChannel channel = null;

            for (int row = 0; row < rowsSize; row++) {

                Integer rowIdx = rowIndexes.get(row);

                int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIdx, chunkSize);

                if (!instantiatedChannels.containsKey(chunkIndex)) {
                    File chunkFile = getChunkFileForIndex(chunksFolder, chunkIndex);
                    instantiatedChannels.put(chunkIndex, new FileInputStream(chunkFile).getChannel());
                }

                if (currentChunkIndex == -1) {
                    currentChunkIndex = chunkIndex;
                }

                if (channel == null || currentChunkIndex != chunkIndex) {
                    channel = instantiatedChannels.get(chunkIndex);
                }

                currentChunkIndex = chunkIndex;

                // Same offset rule as the ID variant, but using the stored row index, not the
                // compact row number.
                int rowPositionsToSkip = rowIdx % chunkSize;
                int startRowPosition = totalDataTypeSize * metaData.colCount * rowPositionsToSkip;

                for (DataCubeMetaDataHandler.MatrixSheetInfo singleSheet : metaData.sheetInfo) {
                    if(sheetsToRead != null && !sheetsToRead.contains(singleSheet.sheetName)){
                        continue;
                    }
                    Matrix matrix = matrixSheets.get(singleSheet.sheetName);
                    int sizeOfSkippedRows;
                    if (calculatedSkippedSizes.containsKey(singleSheet.sheetName)) {
                        sizeOfSkippedRows = calculatedSkippedSizes.get(singleSheet.sheetName);
                    } else {
                        sizeOfSkippedRows = MatrixDataHandlerHelper.calculateSizeOfSkippedMatricesRows(singleSheet, metaData.sheetInfo, metaData.colCount);
                        calculatedSkippedSizes.put(singleSheet.sheetName, sizeOfSkippedRows);
                    }
                    int startRowPositionForCurrentMatrix = startRowPosition + sizeOfSkippedRows;
                    if (columnIndexes.size() == metaData.colCount) {
                        channel.position(startRowPositionForCurrentMatrix);
                        // The stored row goes into compact row number row, not into its stored
                        // index.
                        MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, singleSheet.sheetDataType, metaData.colCount, row);
                    } else {
                        int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleSheet.sheetDataType);

                        for (int column = 0; column < columnsSize; column++) {
                            Integer columnIdx = columnIndexes.get(column);
                            int newPosition = startRowPositionForCurrentMatrix + columnIdx * dataTypeSize;
                            channel.position(newPosition);
                            Object value = ArrayPersistenceUtils.readObjectOfType(channel, singleSheet.sheetDataType);
                            // Values land at their position in the request lists, so requesting
                            // columns [7, 2] puts column 7 in column 0.
                            matrix.setItem(row, column, value);
                        }
                    }
                }
            }
        } finally {
            for (FileChannel fileChannel : instantiatedChannels.values()) {
                if (fileChannel.isOpen()) {
                    fileChannel.close();
                }
            }
        }

        return matrixSheets;
    }

    /**
     * Writes all sheets row by row into chunk files of chunkSize rows, overwriting existing files
     * with the same names; an empty map writes nothing.
     */
    @Override
    public void writeMatrixData(LinkedHashMap<String, Matrix> matrixData) throws IOException {
        if (matrixData.size() == 0) {
            return;
        }

        // Map iteration order fixes the byte order inside each row, which the readers expect to
        // match metaData.sheetInfo.
        LinkedHashSet<String> sortedSheetNames = new LinkedHashSet<>();
        sortedSheetNames.addAll(matrixData.keySet());

        // Dimensions come from the first matrix; every row of every sheet is then checked against
        // its column count, but row counts of other sheets are not compared.
        Matrix randomMatrix = matrixData.entrySet().iterator().next().getValue();

        int rowCount = randomMatrix.getRowCount();
        int colCount = randomMatrix.getColumnCount();

        int chunkIndex = 0;

        FileChannel currentChunkChannel = null;

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {

            // Rolls over to a new chunk at each multiple of chunkSize; the index only increments
            // after closing a previous chunk, so rows 0 to 99 go to chunk_0.bin, 100 to 199 to
            // chunk_1.bin, and so on.
            if (rowIndex % chunkSize == 0) {
                if (currentChunkChannel != null) {
                    FileChannelHelper.writeEndOfFile(currentChunkChannel);
                    currentChunkChannel.close();
                    chunkIndex++;
                }

                File chunkFile = getChunkFileForIndex(chunksFolder, chunkIndex);
                currentChunkChannel = new FileOutputStream(chunkFile).getChannel();
            }

            for (String sheetName : sortedSheetNames) {
                Matrix matrix = matrixData.get(sheetName);
                PrimitiveList rowSlice = matrix.getRowSlice(rowIndex);
                // A row shorter or longer than colCount would shift every later offset, so it is
                // rejected before anything is written for that sheet.
                if (rowSlice.size() != colCount) {
                    throw new IllegalStateException("Illegal matrix row length detected at row '" + rowIndex + "'. Expected: " + colCount + "; Got: " + rowSlice.size());
                }
                Class rowType = matrix.getPrimitiveType();

                // The channel position advances past the written row, so the next sheet's row
                // follows directly.
                ArrayPersistenceUtils.writeRowOfType(currentChunkChannel, rowSlice, rowType);
            }
        }

        // Finishes the last, possibly partial chunk; with zero rows no chunk was opened and
        // nothing happens.
        if (currentChunkChannel != null) {
            FileChannelHelper.writeEndOfFile(currentChunkChannel);
            currentChunkChannel.close();
        }
    }


}
