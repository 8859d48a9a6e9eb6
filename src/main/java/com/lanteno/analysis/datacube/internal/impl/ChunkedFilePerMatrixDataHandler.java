/*
 * Stores and loads named matrices as binary chunk files. Each sheet gets its own series of files,
 * and each file holds up to chunkSize consecutive rows. Writing walks every sheet row by row and
 * opens a new chunk file each time the row index reaches a multiple of the chunk size. Reading
 * either streams all rows in order, or seeks inside chunk files. A row starts at (rowIndex mod
 * chunkSize) × colCount × element size, and a cell adds columnIndex × element size. The id-based
 * read maps ids to indexes through the grids and fills a full-size matrix, while the trimmed read
 * fills a compact matrix sized to the request.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler.MatrixSheetInfo;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler.MetaData;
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.joda.primitives.list.PrimitiveList;

public class ChunkedFilePerMatrixDataHandler extends ChunkedMatrixDataHandler {

    /**
     * Message prefixes shared by the duplicate checks in both the id-based and the trimmed reads.
     */
    private static final String DUPLICATES_IN_COLUMNS_ERROR_MSG = "Duplicates detected in column IDs: ";
    private static final String DUPLICATES_IN_ROWS_ERROR_MSG = "Duplicates detected in row IDs: ";

    public ChunkedFilePerMatrixDataHandler(File chunksFolder, int chunkSize) {
        super(chunksFolder, chunkSize);
    }

    /**
     * Reads every sheet in metaData order. For example, with chunkSize 100 and rowCount 250, rows
     * 0-99 come from chunk 0, rows 100-199 from chunk 1 and rows 200-249 from chunk 2.
     */
    @Override
    public Map<String, Matrix> readMatrixData(MetaData metaData) throws IOException {

        // An empty sheet list returns an empty map without opening any file.
        if (metaData.sheetInfo.size() == 0)
            return new LinkedHashMap<>();

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();

        for (MatrixSheetInfo singleInfo : metaData.sheetInfo) {
            matrixSheets.put(singleInfo.sheetName, Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount));

            FileChannel currentChunkChannel = null;

            for (int rowIndex = 0; rowIndex < metaData.rowCount; ++rowIndex) {

                // Switches files on the first row and whenever rowIndex is a multiple of the chunk
                // size, closing the previous channel first so only one file per sheet is open.
                if (currentChunkChannel == null || (rowIndex % super.getChunkSize()) == 0) {
                    int chunkIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                    File chunkFile = getChunkFileForIndex(super.getChunksFolder(), singleInfo.sheetName, chunkIndex);
                    if (currentChunkChannel != null && currentChunkChannel.isOpen())
                        currentChunkChannel.close();
                    // The channel is never repositioned here, so rows are read back to back from
                    // wherever the previous read left off.
                    currentChunkChannel = new FileInputStream(chunkFile).getChannel();
                }

                // each chunk file holds the rows of this sheet only
                MatrixDataHandlerHelper.appendWithRowOfType(currentChunkChannel, matrixSheets.get(singleInfo.sheetName),
                        singleInfo.sheetDataType, metaData.colCount, rowIndex);

            } // end of all rows cycle

            // Closes the last chunk of the sheet; earlier chunks were closed when the next one was
            // opened.
            if (currentChunkChannel != null && currentChunkChannel.isOpen()) {
                currentChunkChannel.close();
            }
        }
        return matrixSheets;
    }

    /**
     * Both writing and reading build file names here, so they agree. For example, sheet "sales"
     * with chunk 2 maps to chunk_sales_2.bin in the chunks folder.
     */
    private static File getChunkFileForIndex(File targetFolder, String matrixName, int chunkIndex) {
        return new File(targetFolder, ("chunk_" + matrixName + '_' + chunkIndex + ".bin"));
    }

    /**
     * Copies the sorted sets into lists in ascending order and delegates to the list overload.
     */
    @Override
    public Map<String, Matrix> readMatrixData(MetaData metaData, List<Long> rowGrid, List<Long> colGrid, SortedSet<Long> rowIds, SortedSet<Long> columnIds, Optional<Set<String>> matricesToRead) throws IOException {
        // TODO optimize
        return readMatrixData(metaData, rowGrid, colGrid, Lists.newArrayList(rowIds), Lists.newArrayList(columnIds), matricesToRead);
    }

    /**
     * Result matrices keep the full rowCount × colCount shape, and only the requested cells are
     * read into their original positions. An absent matricesToRead reads every sheet.
     */
    @Override
    public Map<String, Matrix> readMatrixData(MetaData metaData, List<Long> rowGrid, List<Long> colGrid, List<Long> rowIds, List<Long> columnIds, Optional<Set<String>> matricesToRead) throws IOException {

        if (metaData.sheetInfo.size() == 0)
            return new LinkedHashMap<>();

        // A list with duplicates yields a smaller set. For example, [5, 7, 5] gives a set of size
        // 2 against a list size of 3, which throws.
        if ((columnIds != null) && (new HashSet<>(columnIds).size() != columnIds.size()))
            throw new IllegalArgumentException(DUPLICATES_IN_COLUMNS_ERROR_MSG + Arrays.toString(columnIds.toArray()));
        if ((rowIds != null) && (new HashSet<>(rowIds).size() != rowIds.size()))
            throw new IllegalArgumentException(DUPLICATES_IN_ROWS_ERROR_MSG + Arrays.toString(rowIds.toArray()));

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();

        // A null result from orNull means no sheet filter.
        final Set<String> sheetsToRead = matricesToRead.orNull();

        // Indexes are resolved once and reused for every sheet.
        List<Integer> columnIndexes = getIndexes(colGrid, columnIds, "column");

        final List<Integer> rowIndexes = getIndexes(rowGrid, rowIds, "row");

        for (MatrixSheetInfo singleInfo : metaData.sheetInfo) {

            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName))
                continue;

            Matrix matrix = readMatrix(metaData, columnIndexes, rowIndexes, singleInfo);

            matrixSheets.put(singleInfo.sheetName, matrix);
        }

        return matrixSheets;
    }

    /**
     * The indexes are already storage positions, and each result matrix is rowIndexes.size() ×
     * columnIndexes.size(), with cells placed in request order.
     */
    @Override
    public Map<String, Matrix> readMatrixDataTrimmed(MetaData metaData, List<Integer> rowIndexes, List<Integer> columnIndexes,
                                                     Optional<Set<String>> matricesToRead) throws IOException {

        if (metaData.sheetInfo.size() == 0)
            return new LinkedHashMap<>();

        if ((columnIndexes != null) && (new HashSet<>(columnIndexes).size() != columnIndexes.size()))
            throw new IllegalArgumentException(DUPLICATES_IN_COLUMNS_ERROR_MSG + Arrays.toString(columnIndexes.toArray()));
        if ((rowIndexes != null) && (new HashSet<>(rowIndexes).size() != rowIndexes.size()))
            throw new IllegalArgumentException(DUPLICATES_IN_ROWS_ERROR_MSG + Arrays.toString(rowIndexes.toArray()));

        LinkedHashMap<String, Matrix> matrixSheets = new LinkedHashMap<>();

        final Set<String> sheetsToRead = matricesToRead.orNull();

        for (MatrixSheetInfo singleInfo : metaData.sheetInfo) {

            if (sheetsToRead != null && !sheetsToRead.contains(singleInfo.sheetName))
                continue;
            Matrix matrix = readTrimmedMatrix(metaData, rowIndexes, columnIndexes, singleInfo);

            matrixSheets.put(singleInfo.sheetName, matrix);
        }

        return matrixSheets;
    }

    /**
     * Sizes the list to the id count; the helper fills it from the grid, and the label is passed
     * through to it.
     */
    private List<Integer> getIndexes(List<Long> colGrid, List<Long> columnIds, String column) {
        List<Integer> columnIndexes = new ArrayList<>(columnIds.size());
        MatrixDataHandlerHelper.fillIndexesByGridIds(colGrid, columnIds, columnIndexes, column);
        return columnIndexes;
    }

    /**
     * Result row r holds stored row rowIndexes[r]. A chunk file is reopened whenever consecutive
     * requested rows fall in different chunks, so unordered rows such as chunks 0, 1, 0 reopen
     * files each time.
     */
    private Matrix readTrimmedMatrix(MetaData metaData, List<Integer> rowIndexes, List<Integer> columnIndexes, MatrixSheetInfo singleInfo) throws IOException {

        final int rowsSize = rowIndexes.size();
        final int columnsSize = columnIndexes.size();
        final int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleInfo.sheetDataType);

        Matrix matrix = Matrix.factory(singleInfo.sheetDataType, rowsSize, columnsSize);

        FileChannel channel = null;
        try {
            // Starts at -1 so that the first row, with any non-negative chunk index, opens a
            // channel.
            int chunkIndex = -1;
            for (int row = 0; row < rowsSize; ++row) {
                Integer rowIndex = rowIndexes.get(row);
                int determinedIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                if (chunkIndex != determinedIndex) {
                    chunkIndex = determinedIndex;
                    channel = newChannel(singleInfo, channel, chunkIndex);
                }

                int startRowPosition = determineStartRowPosition(metaData, dataTypeSize, rowIndex);

                // When the requested width equals the stored width, the whole row is read in
                // stored column order in one pass. Otherwise each cell is sought individually.
                if (columnsSize == metaData.colCount) {
                    channel.position(startRowPosition);
                    MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, matrix.getType(), columnsSize, row);
                } else {
                    for (int column = 0; column < columnsSize; ++column) {
                        Object value = getItemValue(dataTypeSize, matrix, channel, startRowPosition, columnIndexes.get(column));
                        matrix.setItem(row, column, value);
                    }
                }
            }
        } catch (IOException e) {
            // Wraps I/O failures in DataCubeException; the finally block still closes the channel.
            throw new DataCubeException(e);
        } finally {
            if (channel != null && channel.isOpen())
                channel.close();
        }


        return matrix;
    }

    /**
     * Closes the previous channel before opening the next chunk, so callers hold at most one open
     * file.
     */
    private FileChannel newChannel(MatrixSheetInfo singleInfo, FileChannel channel, int chunkIndex) throws IOException {
        File chunkFile = getChunkFileForIndex(super.getChunksFolder(), singleInfo.sheetName, chunkIndex);
        if (channel != null)
            channel.close();
        return new FileInputStream(chunkFile).getChannel();
    }

    /**
     * Reads one cell at its byte offset. For example, with an 8-byte type, colCount 10 and
     * chunkSize 100, row 105 starts at 8×10×5 = 400, and column 3 is read at 400 + 24 = 424.
     */
    private Object getItemValue(int dataTypeSize, Matrix matrix, FileChannel channel, int startRowPosition, int columnIndex) throws IOException {
        final int newPosition = startRowPosition + columnIndex * dataTypeSize;
        channel.position(newPosition);
        return ArrayPersistenceUtils.readObjectOfType(channel, matrix.getType());
    }

    /**
     * Builds a full-size matrix and sets cells at their stored indices; cells not requested stay
     * as Matrix.factory created them.
     */
    private Matrix readMatrix(MetaData metaData, List<Integer> columnIndexes, List<Integer> rowIndexes, MatrixSheetInfo singleInfo) throws IOException {
        
        final int dataTypeSize = ArrayPersistenceUtils.determineSizeInBytes(singleInfo.sheetDataType);

        Matrix matrix = Matrix.factory(singleInfo.sheetDataType, metaData.rowCount, metaData.colCount);

        FileChannel channel = null;
        try {
            int chunkIndex = -1;
            for (Integer rowIndex : rowIndexes) {
                final int determinedIndex = MatrixDataHandlerHelper.determineIndex(rowIndex, super.getChunkSize());
                if (chunkIndex != determinedIndex) {
                    chunkIndex = determinedIndex;
                    channel = newChannel(singleInfo, channel, chunkIndex);
                }

                int startRowPosition = determineStartRowPosition(metaData, dataTypeSize, rowIndex);

                // Full-width fast path reads the whole row, then continue skips the per-cell loop.
                if (columnIndexes.size() == metaData.colCount) {
                    channel.position(startRowPosition);
                    MatrixDataHandlerHelper.appendWithRowOfType(channel, matrix, matrix.getType(), metaData.colCount, rowIndex);
                    continue;
                }

                for (Integer columnIndex : columnIndexes) {
                    final Object value = getItemValue(dataTypeSize, matrix, channel, startRowPosition, columnIndex);
                    matrix.setItem(rowIndex, columnIndex, value);
                }
            }
        } catch (IOException e) {
            // Rethrown unchanged, unlike the trimmed read which wraps the exception; the finally
            // block closes the channel either way.
            throw e;
        } finally {
            if (channel != null && channel.isOpen())
                channel.close();
        }


        return matrix;
    }

    /**
     * Byte offset of the row inside its own chunk file, computed in int arithmetic.
     */
    private int determineStartRowPosition(MetaData metaData, int dataTypeSize, Integer rowIndex) {
        int rowPositionsToSkip = rowIndex % super.getChunkSize();
        return (dataTypeSize * metaData.colCount * rowPositionsToSkip);
    }

    /**
     * Takes the row and column counts from the first matrix and writes every sheet with that row
     * count. A row of a different length aborts with IllegalStateException.
     */
    @Override
    public void writeMatrixData(LinkedHashMap<String, Matrix> matrixData) throws IOException {

        if (matrixData.size() == 0)
            return;

        // The LinkedHashSet keeps the map's insertion order, so sheets are written in the order
        // they were added.
        LinkedHashSet<String> sortedSheetNames = new LinkedHashSet<>();
        sortedSheetNames.addAll(matrixData.keySet());

        Matrix randomMatrix = matrixData.entrySet().iterator().next().getValue();
        int rowCount = randomMatrix.getRowCount();
        int colCount = randomMatrix.getColumnCount();

        for (String sheetName : sortedSheetNames) {


            int chunkIndex = 0;
            FileChannel currentChunkChannel = null;

            for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {

                // At each boundary the previous file is finished with writeEndOfFile and closed
                // before chunkIndex advances, so the first file is chunk 0. FileOutputStream
                // replaces any existing file of the same name.
                if (rowIndex % super.getChunkSize() == 0) {
                    if (currentChunkChannel != null) {
                        FileChannelHelper.writeEndOfFile(currentChunkChannel);
                        currentChunkChannel.close();
                        ++chunkIndex;
                    }

                    File chunkFile = getChunkFileForIndex(super.getChunksFolder(), sheetName, chunkIndex);
                    currentChunkChannel = new FileOutputStream(chunkFile).getChannel();
                }

                Matrix matrix = matrixData.get(sheetName);
                PrimitiveList rowSlice = matrix.getRowSlice(rowIndex);

                // The check runs on every row of every sheet against the first matrix's column
                // count.
                if (rowSlice.size() != colCount) {
                    throw new IllegalStateException("Illegal matrix row length detected at row '" + rowIndex + "'. Expected: " + colCount + "; Got: " + rowSlice.size());
                }

                Class rowType = matrix.getPrimitiveType();
                ArrayPersistenceUtils.writeRowOfType(currentChunkChannel, rowSlice, rowType);
            } // end of all rows cycle

            // Finishes the last chunk. With rowCount 0 no file is created for the sheet.
            if (currentChunkChannel != null) {
                FileChannelHelper.writeEndOfFile(currentChunkChannel);
                currentChunkChannel.close();
            }

        }
    }
}
