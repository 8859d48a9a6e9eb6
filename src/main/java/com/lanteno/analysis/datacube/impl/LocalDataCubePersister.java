/*
 * Stores a data cube as a set of binary files in one local folder and reads all or part of it
 * back. Writing goes through handlers chosen by the cube's version. The header goes first, then
 * the row and column grids, the row and column annotation files, the matrix chunks in a subfolder
 * and the sorting data, and the version file is written last. Most reads begin by reading the
 * version file, because the metadata, annotation and matrix handlers that parse the other files
 * are picked from it. The grid files supply the id columns that turn requested ids into positions,
 * and the reverse. Reads differ in whether they select by ids or by indexes, whether they trim,
 * and which annotation columns or matrices they load. An inner appender fills gaps in a cube that
 * is already loaded, and an inner part writer rewrites single parts in place. The only state is
 * the folder's contents plus grid and sorting handlers that are created lazily.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.primitives.Ints;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.DataCubeOperations;
import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.analysis.datacube.api.DataContainerCriterion;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.AnnotationDescription;
import com.lanteno.analysis.datacube.descriptor.DataCubeAttributes;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.descriptor.MatrixDescription;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.DataCubeGridHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.DataCubeSortingDataHandler;
import com.lanteno.analysis.datacube.internal.DataCubeVersionService;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerFactory;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.IdentityBasicDataContainerFactory;
import com.lanteno.analysis.datacube.internal.impl.DefaultDataCubeSortingDataHandler;
import com.lanteno.analysis.datacube.internal.impl.LocalDataCubeVersionReader;
import com.lanteno.analysis.datacube.internal.impl.MatrixDataHandlerHelper;
import com.lanteno.analysis.datacube.internal.impl.PersisterHelper;
import com.lanteno.analysis.datacube.internal.impl.SingleGridDataCubeHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.storage.FileReference;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;
import org.joda.primitives.list.impl.ArrayLongList;

/**
 * Persists data cube for local file storage and after that back
 */
public class LocalDataCubePersister implements DataCubePersister {

    /**
     * Chunk size used by every write in this class. Reads never use this constant; they take the
     * chunk size stored in the metadata header, so files written earlier with another size stay
     * readable.
     */
    public static final int DEFAULT_MATRIX_CHUNK_SIZE = 5000;
    /**
     * Every file is resolved against targetFolder by these fixed names, and every read and write
     * here uses the same constants. Renaming one means folders written before the change are no
     * longer found under the new name.
     */
    public static final String COLUMN_GRID_FILENAME = "columnGrid.bin";
    public static final String ROW_GRID_FILENAME = "rowGrid.bin";
    public static final String CHUNKS_SUBFOLDER_NAME = "chunks";
    public static final String SORTING_FILENAME = "sorting.bin";
    public static final String METADATA_FILENAME = "metadata.bin";
    public static final String VERSION_FILENAME = "version.bin";
    public static final String ROW_ANNOTATIONS_FILENAME = "rowAnnotations.bin";
    /**
     * Each axis's annotations use three files: the content file, a header for its strings, and the
     * string contents. createRowAnnotationStorageFilesItem and
     * createColumnAnnotationStorageFilesItem bundle them, and checkDataCubeFilesExist looks only
     * at the content file.
     */
    public static final String ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME = "rowAnnotationsStringsHeader.bin";
    public static final String ROW_ANNOTATIONS_STRINGS_FILENAME = "rowAnnotationsStringsContent.bin";
    public static final String COL_ANNOTATIONS_FILENAME = "colAnnotations.bin";
    public static final String COL_ANNOTATIONS_STRINGS_HEADER_FILENAME = "colAnnotationsStringsHeader.bin";
    public static final String COL_ANNOTATIONS_STRINGS_FILENAME = "colAnnotationsStringsContent.bin";
    
    
    /**
     * Used only as a prefix for DataCubeException messages. The two literals below appear only in
     * debug logs, in place of a count when ids or indexes are null and everything is read.
     */
    private static final String ERROR_READING_DATA_CUBE_MSG = "Error reading data cube from: ";
    private static final String ALL_ROWS_LITERAL = "all rows";
    private static final String ALL_COLUMNS_LITERAL = "all columns";
    private static final Logger LOGGER = Logger.getLogger(LocalDataCubePersister.class);

    /**
     * Root folder of one cube. Each method builds its File objects from it again on every call, so
     * nothing about file presence is cached between calls.
     */
    private final File targetFolder;

    /**
     * Created on first use in getSortingDataHandler. Because the field is protected, a subclass
     * can assign its own handler before the first read or write.
     */
    protected DataCubeSortingDataHandler dataCubeSortingDataHandler;
    /**
     * Created lazily in getGridHandler and shared by the row and column grids, since both are
     * written and read through the same handler type.
     */
    private DataCubeGridHandler gridHandler;
    /**
     * An inner-class instance, so it writes into this persister's targetFolder. It is exposed
     * through getDataCubePartWriter.
     */
    private  DataCubePartWriter dataCubePartWriter = new DataCubePartWriter();
    /**
     * Builds id-only containers for trimmed reads, from the long array of the requested ids.
     */
    private DataContainerFactory defaultContainerFactory = new IdentityBasicDataContainerFactory();


    /**
     * Only stores the folder and does not check or create it. The chunks subfolder and any missing
     * parents are created on the first persist or writeMatrices.
     */
    protected LocalDataCubePersister(File targetFolder) {
        this.targetFolder = targetFolder;
    }

    /**
     * Static factory for the default persister. Subclasses use the protected constructor instead.
     */
    public static LocalDataCubePersister create(File targetFolder) {
        return new LocalDataCubePersister(targetFolder);
    }

    /**
     * Appends in list order and mutates the target container, so after a call the target holds its
     * id column followed by the read annotation columns.
     */
    private static void appendColumns(DataContainer targetContainer, List<DataColumn> columnsToAdd) {
        for (DataColumn dataColumn : columnsToAdd) {
            targetContainer.addColumn(dataColumn);
        }
    }

    /**
     * Checks only that each path exists, in a fixed order, and throws IllegalArgumentException
     * naming the first one missing. The sorting and version files and the annotation string files
     * are not checked here; if one is missing, the error comes from the handler that reads it.
     */
    private static void checkDataCubeFilesExist(File metaDataFile, File columnGridFile, File rowGridFile,
                                                File rowAnnotationsFile, File columnAnnotationsFile, File chunksFolder) {
        if (!metaDataFile.exists()) {
            throw new IllegalArgumentException("Cannot find metadata file: " + metaDataFile.getAbsolutePath());
        }
        if (!columnGridFile.exists()) {
            throw new IllegalArgumentException("Cannot find column info: " + columnGridFile.getAbsolutePath());
        }
        if (!rowGridFile.exists()) {
            throw new IllegalArgumentException("Cannot find row grid: " + rowGridFile.getAbsolutePath());
        }
        if (!rowAnnotationsFile.exists()) {
            throw new IllegalArgumentException("Cannot find row annotations file: " + rowAnnotationsFile.getAbsolutePath());
        }
        if (!columnAnnotationsFile.exists()) {
            throw new IllegalArgumentException("Cannot find column annotations file: " + columnAnnotationsFile.getAbsolutePath());
        }
        if (!chunksFolder.exists()) {
            throw new IllegalArgumentException("Cannot chunks folder: " + chunksFolder.getAbsolutePath());
        }
    }

    @Override
    public DataCubeReference persist(DataCube dataCube) {
        return persistDataCube(dataCube);
    }

    @Override
    public DataCube read(DataCubeQuery query, boolean trim) {
        return readCube(query, trim);
    }

    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {
        return readCubeWithOverhead(query, trim);
    }

    @Override
    public DataCube read(DataContainerQuery rowAnnotationQuery, DataContainerQuery columnAnnotationQuery, boolean trim) {
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        SortedSet<Long> rowIds = getAnnotationsIds(rowAnnotationQuery, DataContainerType.ROWS, dataCubeVersion);
        SortedSet<Long> columnIds = getAnnotationsIds(columnAnnotationQuery, DataContainerType.COLUMNS, dataCubeVersion);
        // With trim set, the cube is read untrimmed and then cut down to the matched ids in
        // memory, rather than being read slice by slice.
        return trim ? readTrimmedWithOverhead(rowIds, columnIds, null, null, Optional.<Set<String>>absent()) :
                read(rowIds, columnIds, null, null, Optional.<Set<String>>absent());
    }

    @Override
    public DataContainer readDataContainer(SortedSet<Long> ids, DataContainerType type) {
        return readAnnotations(ids, type, null);
    }

    @Override
    public DataContainer readDataContainer(DataContainerQuery query, DataContainerType type) {
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        // The ternary sends every type other than ROWS to the column files, and the same grouping
        // is used by getAnnotationsIds.
        SortedSet<Long> ids = getAnnotationsIds(query, type == DataContainerType.ROWS ? DataContainerType.ROWS : DataContainerType.COLUMNS, dataCubeVersion);
        // No criterion matching gives an empty set, which is passed on as empty, so nothing
        // is read.
        return readAnnotations(ids, type, null);
    }

    @Override
    public DataCube appendWithMoreContent(DataCube originalCube, DataCubeQuery query) {
        SortedSet<Long> rowIds = query.getRowIds() == null ? Sets.<Long>newTreeSet() :
                query.getRowIds();
        SortedSet<Long> columnIds = query.getColumnIds() == null ? Sets.<Long>newTreeSet() :
                query.getColumnIds();
        Set<String> matricesToRead = query.getMatrices() == null ? Sets.<String>newHashSet() :
                query.getMatrices();
        return new DataCubeAppender().appendDataCube(originalCube, rowIds, columnIds, matricesToRead);
    }

    @Override
    public LinkedHashSet<Integer> readDataCubeViewIndexes() {
        int[] sortedIndexes = readSortedIndexes();
        return sortedIndexes == null ? Sets.<Integer>newLinkedHashSet() : Sets.newLinkedHashSet(Ints.asList(sortedIndexes));
    }

    @Override
    public DataCubeMetaData readDataCubeMetaData() {
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        // Fails with IllegalStateException before any parsing when the header file is missing. The
        // version file was already read on the line before.
        Preconditions.checkState(metaDataFile.exists(), getNotExistingMessage(METADATA_FILENAME));
        try {
            DataCubeMetaDataHandler.MetaData metaData =
                    getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            LinkedHashSet<MatrixDescription> matrices =
                    Sets.newLinkedHashSet(Collections2.transform(metaData.sheetInfo,
                            new Function<DataCubeMetaDataHandler.MatrixSheetInfo, MatrixDescription>() {
                                @Override
                                public MatrixDescription apply(DataCubeMetaDataHandler.MatrixSheetInfo input) {
                                    // The description slot is filled with null, because the header
                                    // stores only the sheet name and element type.
                                    return new MatrixDescription(input.sheetName, null, input.sheetDataType.getName());
                                }
                            }));
            return new DataCubeMetaData(metaData.dataCubeName, metaData.rowCount, metaData.colCount,
                    metaData.rowType, metaData.colType, metaData.chunkSize, matrices, new DataCubeAttributes(metaData.attributes));
        } catch (IOException e) {
            String message = "Failed reading metaData from: " + metaDataFile;
            LOGGER.error(message, e);
            throw new DataCubeException(message, e);
        }
    }

    /**
     * Builds the message for the checkState calls, naming the missing file and the folder that was
     * searched.
     */
    private String getNotExistingMessage(String fileName) {
        return fileName + " doesn't exist in " + targetFolder.getAbsolutePath();
    }

    @Override
    public DataCubeDescription readDataCubeDescription(boolean fetchRowsDescription, boolean fetchColumnsDescription,
                                                       boolean fetchMatrixDescription, boolean fetchAttributes) {
        LOGGER.debug("Reading data cube metaData  from: " + targetFolder.getAbsolutePath());
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
        DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
        try {
            DataCubeMetaDataHandler.MetaData metaData =
                    getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            List<AnnotationDescription> rows = null;
            List<AnnotationDescription> columns = null;
            List<MatrixDescription> matrices = null;
            SortedMap<String, Serializable> attributes = null;

            if (fetchRowsDescription) {
                DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
                // Uses only the first stored id, so learning the annotation schema costs one row's
                // values rather than the whole file.
                Long firstRow = (Long) rowsInfo.getIdColumnData().first();
                List<DataColumn> rowAnnotations = getAnnotationsHandlerForRows(dataCubeVersion)
                        .readAnnotations(rowAnnotationsFiles, rowsInfo.getIdColumnData(),
                                Lists.newArrayList(firstRow));
                rows = transformToAnnotationDescription(rowAnnotations);
                // The id column is added last, after the stored annotation columns, because it
                // lives in the grid file rather than in the annotation files.
                rows.add(new AnnotationDescription("ID_COLUMN", "Row ID", Long.class.getName()));
            }
            if (fetchColumnsDescription) {
                DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
                Long firstColumn = (Long) columnsInfo.getIdColumnData().first();
                List<DataColumn> colAnnotations = getAnnotationsHandlerForColumns(dataCubeVersion).readAnnotations(
                        columnAnnotationsFiles, columnsInfo.getIdColumnData(), Lists.newArrayList(firstColumn));
                columns = transformToAnnotationDescription(colAnnotations);
                columns.add(new AnnotationDescription("ID_COLUMN", "Column ID", Long.class.getName()));
            }
            if (fetchMatrixDescription) {
                matrices = transformToMatrixDescription(metaData);
            }
            if (fetchAttributes) {
                // A whole untrimmed read just to get the attributes. It still loads the grids,
                // every annotation column and the sorting data, and skips only the matrices.
                DataCube dataCube = read(DataCubeQuery.create().readNoMatrices(), false);
                attributes = dataCube.getAttributes();
            }
            // The attributes map is wrapped even when it is null, which happens when
            // fetchAttributes is false.
            return new DataCubeDescription(rows, columns, matrices, new DataCubeAttributes(attributes));
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    @Override
    public Map<String, Matrix> readMatrices(Optional<Set<String>> matricesToRead) {
        try {
            File versionFile = new File(targetFolder, VERSION_FILENAME);
            DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
            File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
            File metaDataFile = new File(targetFolder, METADATA_FILENAME);
            // Only the chunks folder and the header are checked up front. A missing grid file
            // surfaces as an error from the grid handler, which is wrapped below.
            Preconditions.checkState(chunksFolder.exists(), getNotExistingMessage(CHUNKS_SUBFOLDER_NAME));
            Preconditions.checkState(metaDataFile.exists(), getNotExistingMessage(METADATA_FILENAME));
            File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
            File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
            LOGGER.debug("Reading matrices: " + matricesToRead + ". All necessary files are present");            
            DataCubeMetaDataHandler.MetaData metaData =
                    getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize);
            Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(metaData,
                    rowsInfo.getIdColumnData(), columnsInfo.getIdColumnData(), rowsInfo.getIdColumnData(), columnsInfo.getIdColumnData(), matricesToRead);
            return dataSheets;
        } catch (IOException e) {
            String errorMessage = "Read matrices failed because of " + e.getMessage();
            LOGGER.error(errorMessage, e);
            throw new DataCubeException(errorMessage, e);
        }
    }

    @Override
    public void removeDataCube() {
        try {
            FileUtils.deleteDirectory(targetFolder);
        } catch (IOException e) {
            String errorMessage = "Can't remove DataCube from " + targetFolder.getAbsolutePath();
            LOGGER.error(errorMessage, e);
            throw new DataCubeException(errorMessage, e);
        }
    }

    /**
     * Picks the read path in this order. If all annotations are wanted, every id is read (null ids
     * and names). Otherwise, if neither index set is given, the read goes by ids with optional
     * annotation column filters, and null ids mean all. Otherwise it goes by indexes, the
     * annotation column names from the query are not used, and a null index set on one axis means
     * all of that axis.
     */
    private DataCube readCube(DataCubeQuery query, boolean trim) {
        Optional<Set<String>> matricesToRead = PersisterHelper.getMatricesToRead(query);
        if (query.isReadAllAnnotations()) {
            return trim ? readTrimmed(null, null, null, null, matricesToRead) : read(null, null, null,
                    null, matricesToRead);
        } else {
            SortedSet<Integer> rowIndexes = DataCubeOperations.toIntSortedSet(query.getRowIndexes());
            SortedSet<Integer> columnIndexes = DataCubeOperations.toIntSortedSet(query.getColumnIndexes());
            // Indexes take precedence. If even one axis has indexes, any ids in the query are not
            // used.
            if (rowIndexes == null && columnIndexes == null) {
                SortedSet<Long> rowIds = query.getRowIds();
                SortedSet<Long> columnIds = query.getColumnIds();
                Set<String> rowAnnotationColumnNames = query.getRowAnnotationColumnNames();
                Set<String> columnAnnotationColumnNames = query.getColumnAnnotationColumnNames();

                return trim ? readTrimmed(rowIds, columnIds, rowAnnotationColumnNames, columnAnnotationColumnNames, matricesToRead) :
                        read(rowIds, columnIds, rowAnnotationColumnNames, columnAnnotationColumnNames, matricesToRead);
            } else {
                // The trimmed branch reads by indexes untrimmed and then trims in memory. The
                // other branch passes trim as false, so the full grids become the containers.
                return trim ? readTrimmedByIndexes(rowIndexes, columnIndexes, matricesToRead) :
                        readByIndexes(rowIndexes, columnIndexes, matricesToRead, false);
            }
        }
    }

    /**
     * Differs from readCube in two places. The read-all case ignores trim. A trimmed read by ids
     * goes through readTrimmedWithOverhead, which loads by ids over the full grids and trims
     * afterwards, instead of reading only the requested positions from disk.
     */
    private DataCube readCubeWithOverhead(DataCubeQuery query, boolean trim) {
        Optional<Set<String>> matricesToRead = PersisterHelper.getMatricesToRead(query);
        if (query.isReadAllAnnotations()) {
            return read(null, null, null, null, matricesToRead);
        } else {
            SortedSet<Integer> rowIndexes = DataCubeOperations.toIntSortedSet(query.getRowIndexes());
            SortedSet<Integer> columnIndexes = DataCubeOperations.toIntSortedSet(query.getColumnIndexes());
            if (rowIndexes == null && columnIndexes == null) {
                SortedSet<Long> rowIds = query.getRowIds();
                SortedSet<Long> columnIds = query.getColumnIds();
                Set<String> rowAnnotationColumnNames = query.getRowAnnotationColumnNames();
                Set<String> columnAnnotationColumnNames = query.getColumnAnnotationColumnNames();

                return trim ? readTrimmedWithOverhead(rowIds, columnIds, rowAnnotationColumnNames,
                        columnAnnotationColumnNames, matricesToRead) :
                        read(rowIds, columnIds, rowAnnotationColumnNames, columnAnnotationColumnNames, matricesToRead);
            } else {
                return trim ? readTrimmedByIndexes(rowIndexes, columnIndexes, matricesToRead) :
                        readByIndexes(rowIndexes, columnIndexes, matricesToRead, false);
            }
        }
    }

    /**
     * Gives callers the writer that rewrites single parts of this same folder. It reuses this
     * persister's handlers and version file.
     */
    public DataCubePartWriter getDataCubePartWriter() {
        return dataCubePartWriter;
    }

    /**
     * Writes a complete cube into targetFolder, overwriting files of the same name. The stored
     * version is read first so that an existing folder keeps its format. The cube is sorted before
     * anything is written, and the version file is written last.
     */
    private DataCubeReference persistDataCube(DataCube dataCube) {
        LOGGER.debug("Persisting data cube '" + dataCube.getName() + "'. Instance: " + dataCube);
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
        DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        // The stored version wins unless the cube carries a newer one, and the passed cube is
        // mutated in that case. For example, a cube at version 1 over stored version 3 is set to 3
        // and written as 3. A cube at version 4 over stored version 3 keeps 4.
        if (dataCube.getDataCubeVersion().getVersion() <= dataCubeVersion.getVersion()) {
            dataCube.setDataCubeVersion(dataCubeVersion);
        }
        // mkdirs also creates targetFolder and any missing parents. Returning false when the
        // folder still does not exist stops the write before any file is touched.
        if (!chunksFolder.exists()) {
            if (!chunksFolder.mkdirs()) {
                throw new IllegalStateException("Error persisting data cube: cannot create folder for chunks: " +
                        chunksFolder.getAbsolutePath());
            }
        }
        // Writes always use the default chunk size. The header records it, so later reads take
        // their chunk size from the header.
        int chunkSize = DEFAULT_MATRIX_CHUNK_SIZE;
        // The matrix handler is chosen from the version before sorting. The handlers in the steps
        // below use the version of the cube that handleSorting returns.
        DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCube.getDataCubeVersion(), chunkSize);
        // An unsorted cube is replaced by DataCubeOperations.sort's result, so the grids,
        // annotations, matrices and view indexes written below all come from that returned cube.
        dataCube = handleSorting(dataCube);
        try {
            LOGGER.debug("Writing header...");
            // The files are written in a fixed order: header, column grid, row grid, row
            // annotations, column annotations, matrices, sorting data, version. If one step throws
            // IOException, the later steps are skipped, the files already written stay as written,
            // and the error is wrapped in a DataCubeException.
            getMetaDataHandler(dataCube.getDataCubeVersion()).writeHeader(metaDataFile, dataCube, chunkSize);
            LOGGER.debug("Header written.");
            LOGGER.debug("Writing column grid...");
            getGridHandlerForColumns().writeGrid(columnGridFile, dataCube.getColumnsInfo());
            LOGGER.debug("Column grid written.");
            LOGGER.debug("Writing row grid...");
            getGridHandlerForRows().writeGrid(rowGridFile, dataCube.getRowsInfo());
            LOGGER.debug("Row grid written.");
            LOGGER.debug("Writing row annotations...");
            // Only data columns go to the annotation files. The id column is kept in the grid file
            // written just before.
            getAnnotationsHandlerForRows(dataCube.getDataCubeVersion()).writeAnnotations(rowAnnotationsFiles,
                    dataCube.getRowsInfo().getDataOnlyColumns());
            LOGGER.debug("Row annotations written.");
            LOGGER.debug("Writing column annotations...");
            getAnnotationsHandlerForColumns(dataCube.getDataCubeVersion()).writeAnnotations(columnAnnotationsFiles,
                    dataCube.getColumnsInfo().getDataOnlyColumns());
            LOGGER.debug("column annotations written.");
            LOGGER.debug("Writing matrix data...");
            // Copies into a LinkedHashMap, so the sheets reach the handler in the iteration order
            // of getRawSheets.
            matrixHandler.writeMatrixData(Maps.<String, Matrix>newLinkedHashMap(dataCube.getRawSheets()));
            LOGGER.debug("Matrix data written.");
            LOGGER.debug("Writing sorting data...");
            // The cube's view indexes are stored as the sorting data. readDataCubeViewIndexes and
            // setDataCubeParams read them back from the same file.
            getSortingDataHandler().writeSortingData(sortingDataFile, new DataCubeSortingDataHandler.SortingData(dataCube.getViewIndexes()));
            LOGGER.debug("Sorting data written.");
            LOGGER.debug("Writing datacube version...");
            LocalDataCubeVersionReader.write(versionFile, dataCube.getDataCubeVersion());
            LOGGER.debug("Done writing datacube version. version is " +
                    dataCube.getDataCubeVersion().getVersion());
        } catch (IOException e) {
            throw new DataCubeException("Error persisting data cube", e);
        }
        // The reference points at the folder by its absolute path, with LOCAL storage.
        return DataCubeReference.create(FileReference.StorageType.LOCAL,
                DataCubeReference.ReferenceType.FOLDER, targetFolder.getAbsolutePath());
    }

    /**
     * Reads one axis. The grid container comes first, then the annotation columns for the given
     * ids are read and appended to it, optionally limited to columnNamesToRead, and that container
     * is returned. The existence check covers the files of both axes, so a missing file on the
     * other axis also fails the call.
     */
    private DataContainer readAnnotations(SortedSet<Long> annotationIds, DataContainerType type, Set<String> columnNamesToRead) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n"
                + ". Requested IDs: " + (annotationIds == null ? ALL_ROWS_LITERAL :
                Arrays.toString(annotationIds.toArray())));
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File rowAnnotationsFile = new File(targetFolder, ROW_ANNOTATIONS_FILENAME);
        File columnAnnotationsFile = new File(targetFolder, COL_ANNOTATIONS_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile,
                rowAnnotationsFile, columnAnnotationsFile, chunksFolder);
        // Null means every id. It is replaced below by all grid ids in ascending order, because
        // the set is a TreeSet.
        boolean toReadAll = annotationIds == null;
        DataContainerStorageFiles dataContainerStorageFiles = type == DataContainerType.ROWS ?
                createRowAnnotationStorageFilesItem() : createColumnAnnotationStorageFilesItem();
        try {
            DataContainer annotationsInfo = type == DataContainerType.ROWS ?
                    getGridHandlerForRows().readGrid(rowGridFile) :
                    getGridHandlerForColumns().readGrid(columnGridFile);
            SortedSet<Long> ids = annotationIds;
            if (toReadAll) {
                ids = Sets.newTreeSet(annotationsInfo.getIdColumnData());
            }
            DataCubeAnnotationHandler annotationHandler = type == DataContainerType.ROWS ?
                    getAnnotationsHandlerForRows(dataCubeVersion) : getAnnotationsHandlerForColumns(dataCubeVersion);
            // The full grid id column is passed next to the requested ids, so the handler can
            // locate each requested id among the stored positions.
            List<DataColumn> rowAnnotations = annotationHandler.
                    readAnnotations(dataContainerStorageFiles, annotationsInfo.getIdColumnData(), ids, columnNamesToRead);
            appendColumns(annotationsInfo, rowAnnotations);
            return annotationsInfo;
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Untrimmed read. The containers are the full grid files, so they hold every stored id, and
     * the requested ids are handed to the handlers together with the grid ids. Null row or column
     * ids mean every id. Matrices are skipped when the requested set is present but empty. Sheets,
     * attributes, types, view indexes and version are attached last by setDataCubeParams.
     */
    private DataCube read(SortedSet<Long> dataCubeRowIds, SortedSet<Long> dataCubeColumnIds,
                          Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames,
                          Optional<Set<String>> matricesToRead) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n"
                + ". Total row IDs: " + (dataCubeRowIds == null ? ALL_ROWS_LITERAL : dataCubeRowIds.size())
                + "; Total column IDs: " + (dataCubeColumnIds == null ? ALL_COLUMNS_LITERAL : dataCubeColumnIds.size()));
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
        DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
        // Only the annotation content files are checked, not their string companions.
        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile,                
                rowAnnotationsFiles.content, columnAnnotationsFiles.content, chunksFolder);
        try {
            DataCubeMetaDataHandler.MetaData metaData =
                    getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize);
            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
            // Both flags are taken before the nulls are replaced below, so they still record
            // whether the caller asked for everything.
            boolean toReadAllRows = dataCubeRowIds == null;
            boolean toReadAllCols = dataCubeColumnIds == null;
            SortedSet<Long> rowIds = dataCubeRowIds;
            if (rowIds == null) {
                rowIds = Sets.newTreeSet(rowsInfo.getIdColumnData());
            }
            SortedSet<Long> columnIds = dataCubeColumnIds;
            if (columnIds == null) {
                columnIds = Sets.newTreeSet(columnsInfo.getIdColumnData());
            }

            DataCubeAnnotationHandler annotationsHandlerForRows =
                    getAnnotationsHandlerForRows(dataCubeVersion);
            DataCubeAnnotationHandler annotationsHandlerForColumns =
                    getAnnotationsHandlerForColumns(dataCubeVersion);
            // The fast path reads every annotation column for every row with no id lookup. It
            // applies only when all rows are requested and no column filter is given; anything
            // else uses the filtered call.
            List<DataColumn> rowAnnotations = toReadAllRows && rowAnnotationColumnNames == null ?
                    annotationsHandlerForRows.readAnnotations(rowAnnotationsFiles) :
                    annotationsHandlerForRows.readAnnotations(rowAnnotationsFiles, rowsInfo.getIdColumnData(),
                            rowIds, rowAnnotationColumnNames);
            appendColumns(rowsInfo, rowAnnotations);
            List<DataColumn> colAnnotations = toReadAllCols && columnAnnotationColumnNames == null ?
                    annotationsHandlerForColumns.readAnnotations(columnAnnotationsFiles) :
                    annotationsHandlerForColumns.readAnnotations(columnAnnotationsFiles,
                            columnsInfo.getIdColumnData(), columnIds, columnAnnotationColumnNames);
            appendColumns(columnsInfo, colAnnotations);

            // Null means the Optional was absent, and absent is passed to the handler unchanged. A
            // present but empty set means no matrices, and the handler is not called for it.
            Set<String> strings = matricesToRead.orNull();

            DataCube dataCube;
            Map<String, Matrix> dataSheets;
            // Without column filters, matrices are read for the requested ids. With filters, the
            // overload that takes ids and names builds the cube, and the matrices are read for
            // every grid id. For example, rowIds {5} with names {"a"} loads the matrix cells of
            // every row.
            if (rowAnnotationColumnNames == null && columnAnnotationColumnNames == null) {
                dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo);
                if (strings != null && strings.size() == 0) {
                    dataSheets = Maps.newHashMap();
                } else {
                    dataSheets = matrixHandler.readMatrixData(metaData,
                            rowsInfo.getIdColumnData(), columnsInfo.getIdColumnData(), rowIds, columnIds, matricesToRead);
                }
            } else {
                dataCube = createDataCube(metaData.dataCubeName, rowsInfo, columnsInfo, Lists.newArrayList(rowIds),
                        Lists.newArrayList(columnIds), rowAnnotationColumnNames, columnAnnotationColumnNames);
                if (strings != null && strings.size() == 0) {
                    dataSheets = Maps.newHashMap();
                } else {
                    dataSheets = matrixHandler.readMatrixData(metaData, rowsInfo.getIdColumnData(),
                            columnsInfo.getIdColumnData(), rowsInfo.getIdColumnData(),
                            columnsInfo.getIdColumnData(), matricesToRead);
                }
            }

            // Attaches sheets, header attributes, types, the stored view indexes and the version
            // to the new cube.
            return setDataCubeParams(dataCube, sortingDataFile, dataCubeVersion, metaData, dataSheets);
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Trimmed read. Requested ids are turned into stored positions, containers are built from the
     * requested ids only, and annotations and matrices are read by position. The result holds only
     * the requested rows and columns. Null ids mean all ids, as in read.
     */
    private DataCube readTrimmed(SortedSet<Long> rowIds, SortedSet<Long> columnIds,
                                 Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames,
                                 Optional<Set<String>> matricesToRead) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n"
                + ". Total row IDs: " + (rowIds == null ? ALL_ROWS_LITERAL : rowIds.size()) +
                "; Total column IDs: " + (columnIds == null ? ALL_COLUMNS_LITERAL : columnIds.size()));
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
        DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile,                
                rowAnnotationsFiles.content, columnAnnotationsFiles.content, chunksFolder);
        try {
            DataCubeMetaDataHandler.MetaData metaData =
                    getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize);
            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
            // Taken before the nulls are replaced, for the fast path below.
            boolean toReadAllRows = rowIds == null;
            boolean toReadAllCols = columnIds == null;
            if (rowIds == null) {
                rowIds = Sets.newTreeSet(rowsInfo.getIdColumnData());
            }
            if (columnIds == null) {
                columnIds = Sets.newTreeSet(columnsInfo.getIdColumnData());
            }

            // Only the starting capacity of the index list. An empty id set falls back to the
            // count in the header. The checkNotNull always passes here, because nulls were
            // replaced above.
            int columnsSize = Preconditions.checkNotNull(columnIds).isEmpty() ? metaData.colCount : columnIds.size();
            int rowsSize = Preconditions.checkNotNull(rowIds).isEmpty() ? metaData.rowCount : rowIds.size();
            List<Integer> columnIndexes = new ArrayList<>(columnsSize);
            // Fills columnIndexes as a side effect, with the grid position of each requested id in
            // ascending id order. The annotation and matrix reads below depend on that list, so
            // this call has to run first.
            DataContainer colContainer = createAndFillDataContainer(columnIndexes, columnIds, columnsInfo.getIdColumnData(), "column");
            List<Integer> rowIndexes = new ArrayList<>(rowsSize);
            DataContainer rowContainer = createAndFillDataContainer(rowIndexes, rowIds, rowsInfo.getIdColumnData(), "row");

            DataCubeAnnotationHandler annotationsHandlerForRows = getAnnotationsHandlerForRows(dataCubeVersion);
            DataCubeAnnotationHandler annotationsHandlerForColumns = getAnnotationsHandlerForColumns(dataCubeVersion);
            // When all rows are requested with no filter, the full unpositioned read matches the
            // container. The container then holds every grid id in ascending order.
            List<DataColumn> rowAnnotations = toReadAllRows && rowAnnotationColumnNames == null ?
                    annotationsHandlerForRows.readAnnotations(rowAnnotationsFiles) :
                    annotationsHandlerForRows.readAnnotationsTrimmed(rowAnnotationsFiles, rowIndexes, rowAnnotationColumnNames);
            appendColumns(rowContainer, rowAnnotations);
            List<DataColumn> colAnnotations = toReadAllCols && columnAnnotationColumnNames == null ?
                    annotationsHandlerForColumns.readAnnotations(columnAnnotationsFiles) :
                    annotationsHandlerForColumns.readAnnotationsTrimmed(columnAnnotationsFiles, columnIndexes, columnAnnotationColumnNames);
            appendColumns(colContainer, colAnnotations);

            Set<String> strings = matricesToRead.orNull();

            DataCube dataCube;
            Map<String, Matrix> dataSheets;
            if (rowAnnotationColumnNames == null && columnAnnotationColumnNames == null) {
                dataCube = createDataCube(metaData.dataCubeName, rowContainer, colContainer);
                if (strings != null && strings.size() == 0) {
                    dataSheets = Maps.newHashMap();
                } else {
                    // Reads by the positions gathered above, so each matrix has exactly the
                    // trimmed row and column count.
                    dataSheets = matrixHandler.readMatrixDataTrimmed(metaData,
                            rowIndexes, columnIndexes, matricesToRead);
                }
            } else {
                dataCube = createDataCube(
                        metaData.dataCubeName,
                        rowContainer,
                        colContainer,
                        Lists.newArrayList(rowIds),
                        Lists.newArrayList(columnIds),
                        rowAnnotationColumnNames,
                        columnAnnotationColumnNames);
                if (strings != null && strings.size() == 0) {
                    dataSheets = Maps.newHashMap();
                } else {
                    dataSheets = matrixHandler.readMatrixDataTrimmed(metaData,
                            rowIndexes, columnIndexes, matricesToRead);
                }
            }
            return setDataCubeParams(dataCube, sortingDataFile, dataCubeVersion, metaData, dataSheets);
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Mutates the cube and returns the same instance. Steps run in order: header attributes, row
     * and column types, sheets in map iteration order, view indexes from the stored sorting file,
     * version. The view indexes are taken as stored whatever subset was read.
     */
    private DataCube setDataCubeParams(DataCube dataCube,
                                       File sortingDataFile,
                                       DataCubeVersion dataCubeVersion,
                                       DataCubeMetaDataHandler.MetaData metaData,
                                       Map<String, Matrix> dataSheets) throws IOException {
        PersisterHelper.setDataCubeAttributes(metaData.attributes, dataCube);
        dataCube.setRowsDataType(metaData.rowType);
        dataCube.setColumnsDataType(metaData.colType);
        for (String sheetName : dataSheets.keySet()) {
            dataCube.addSheet(sheetName, dataSheets.get(sheetName));
        }
        DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
        dataCube.setViewIndexes(sortingData.viewIndexes);
        dataCube.setDataCubeVersion(dataCubeVersion);
        return dataCube;
    }

    /**
     * Turns the ids, in the set's iteration order, into a long list. The helper then appends each
     * id's position in the grid id column to rowIndexes, which acts as an output parameter; the
     * last argument is passed to it as a label. The returned container holds only those ids. For
     * example, grid ids [10, 20, 30] and rowIds {10, 30} give indexes [0, 2] and a two-id
     * container.
     */
    private DataContainer createAndFillDataContainer(List<Integer> rowIndexes, Set<Long> rowIds, PrimitiveList idColumnData, String row) {
        ArrayLongList rowIdsList = new ArrayLongList(rowIds);
        MatrixDataHandlerHelper.fillIndexesByGridIds(idColumnData, rowIdsList, rowIndexes, row);
        return defaultContainerFactory.create(rowIdsList.getLongArray());
    }

    /**
     * Public, and used by every read and write here, including the inner classes. It only
     * delegates to LocalDataCubeVersionReader.
     */
    public DataCubeVersion readDataCubeVersion(File versionFile) {
        return LocalDataCubeVersionReader.read(versionFile);
    }

    /**
     * Boxes the primitive element types, so a float sheet is described as "java.lang.Float". Only
     * the six listed primitives are mapped; any other class, for example short, keeps its own name
     * from getName.
     */
    private List<MatrixDescription> transformToMatrixDescription(DataCubeMetaDataHandler.MetaData metaData) {
        List<MatrixDescription> descriptions = Lists.newLinkedList();
        for (DataCubeMetaDataHandler.MatrixSheetInfo sheet : metaData.sheetInfo) {
            Class matrixType = sheet.sheetDataType;
            if (matrixType == float.class) {
                matrixType = Float.class;
            } else if (matrixType == double.class) {
                matrixType = Double.class;
            } else if (matrixType == boolean.class) {
                matrixType = Boolean.class;
            } else if (matrixType == int.class) {
                matrixType = Integer.class;
            } else if (matrixType == long.class) {
                matrixType = Long.class;
            } else if (matrixType == byte.class) {
                matrixType = Byte.class;
            }
            descriptions.add(new MatrixDescription(sheet.sheetName, null, matrixType.getName()));
        }
        return descriptions;
    }

    /**
     * Keeps each column's name, description and data class name. A LinkedList is returned, so
     * readDataCubeDescription can append the ID_COLUMN entry.
     */
    private List<AnnotationDescription> transformToAnnotationDescription(List<DataColumn> annotations) {
        List<AnnotationDescription> descriptions = Lists.newLinkedList();
        for (DataColumn annotation : annotations) {
            descriptions.add(new AnnotationDescription(annotation.getName(),
                    annotation.getDescription(),
                    annotation.getDataClass().getName()));
        }
        return descriptions;
    }

    /**
     * Reads by stored positions. Null index sets expand to every position of the grid. Each index
     * is then turned into an id through the grid id column, and either id-only containers (trim)
     * or the full grids become the row and column containers. Both callers in this class pass trim
     * as false.
     */
    private DataCube readByIndexes(SortedSet<Integer> rowIndexes, SortedSet<Integer> columnIndexes, Optional<Set<String>> matricesToRead, boolean trim) {
        LOGGER.debug("Reading the data cube from: " + targetFolder.getAbsolutePath() + "\n"
                + ". Requested row Indexes: " + (rowIndexes == null ? ALL_ROWS_LITERAL : Arrays.toString(rowIndexes.toArray())) +
                "; requested column Indexes: " + (columnIndexes == null ? ALL_COLUMNS_LITERAL : Arrays.toString(columnIndexes.toArray())));
        File metaDataFile = new File(targetFolder, METADATA_FILENAME);
        File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
        File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
        File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
        File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
        File versionFile = new File(targetFolder, VERSION_FILENAME);
        DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
        DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
        DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
        checkDataCubeFilesExist(metaDataFile, columnGridFile, rowGridFile,                
                rowAnnotationsFiles.content, columnAnnotationsFiles.content, chunksFolder);
        try {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize);
            DataContainer columnsInfo = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainer rowsInfo = getGridHandlerForRows().readGrid(rowGridFile);
            if (rowIndexes == null) {
                rowIndexes = Sets.newTreeSet();
                // The column grid is itself a container whose rows are the columns, so its
                // getRowCount gives the number of columns.
                for (int i = 0; i < rowsInfo.getRowCount(); i++) {
                    rowIndexes.add(i);
                }
            }
            if (columnIndexes == null) {
                columnIndexes = Sets.newTreeSet();
                for (int i = 0; i < columnsInfo.getRowCount(); i++) {
                    columnIndexes.add(i);
                }
            }

            PrimitiveList<Long> rowIdColumn = rowsInfo.getIdColumnData();
            PrimitiveList<Long> columnIdColumn = columnsInfo.getIdColumnData();

            // Indexes map to ids by position, in ascending index order. For example, indexes {0,
            // 2} over grid ids [10, 20, 30] give [10, 30]. An index beyond the grid fails in the
            // list get.
            List<Long> rowIds = rowIndexes.stream()
                    .map(rowIdColumn::get)
                    .collect(Collectors.toList());

            List<Long> columnIds = columnIndexes.stream()
                    .map(columnIdColumn::get)
                    .collect(Collectors.toList());

            // The trimmed containers hold only the selected ids, and the header counts only size
            // the index list inside getDataContainer.
            DataContainer colContainer = trim ? getDataContainer(columnIds, metaData.colCount, columnsInfo.getIdColumnData(), "column") : columnsInfo;
            DataContainer rowContainer = trim ? getDataContainer(rowIds, metaData.rowCount, rowsInfo.getIdColumnData(), "row") : rowsInfo;            
            // Index sets become lists in ascending order, so position k of each index list lines
            // up with position k of the matching id list.
            return createDataCubeWithAnnotations(rowIds, columnIds, rowIndexes.stream().collect(Collectors.toList()),
                    columnIndexes.stream().collect(Collectors.toList()), matricesToRead, rowAnnotationsFiles,
                    columnAnnotationsFiles, sortingDataFile, metaData, matrixHandler, colContainer, rowContainer, dataCubeVersion, trim);
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Reads annotations and appends them to the given containers before the cube is built, then
     * reads the matrices and attaches everything. With trim, annotations and matrices are read by
     * position. Without it, they are read by id against each container's id column.
     * setDataCubeParams mutates the same cube, so its return value is not needed.
     */
    private DataCube createDataCubeWithAnnotations(List<Long> rowIds,
                                                   List<Long> columnIds,
                                                   List<Integer> rowIndexes,
                                                   List<Integer> colIndexes,
                                                   Optional<Set<String>> readMatrices,
                                                   DataContainerStorageFiles rowAnnotationsFiles,
                                                   DataContainerStorageFiles columnAnnotationsFiles,
                                                   File sortingDataFile,
                                                   DataCubeMetaDataHandler.MetaData metaData,
                                                   DataCubeMatrixHandler matrixHandler,
                                                   DataContainer colContainer,
                                                   DataContainer rowContainer,
                                                   DataCubeVersion dataCubeVersion,
                                                   boolean trim) throws IOException {
        DataCubeAnnotationHandler annotationHandlerForRows = getAnnotationsHandlerForRows(dataCubeVersion);
        DataCubeAnnotationHandler annotationHandlerForCols = getAnnotationsHandlerForColumns(dataCubeVersion);
        List<DataColumn> rowAnnotations = trim
                ? annotationHandlerForRows.readAnnotationsTrimmed(rowAnnotationsFiles, rowIndexes)
                : annotationHandlerForRows.readAnnotations(rowAnnotationsFiles, rowContainer.getIdColumnData(), rowIds);
        appendColumns(rowContainer, rowAnnotations);
        List<DataColumn> colAnnotations = trim
                ? annotationHandlerForCols.readAnnotationsTrimmed(columnAnnotationsFiles, colIndexes)
                : annotationHandlerForCols.readAnnotations(columnAnnotationsFiles, colContainer.getIdColumnData(), columnIds);
        appendColumns(colContainer, colAnnotations);
        // Uses the overload that takes ids. By default it forwards to the three-argument form.
        DataCube dataCube = createDataCube(metaData.dataCubeName, rowContainer, colContainer, rowIds, columnIds);
        Map<String, Matrix> dataSheets = trim ? matrixHandler.readMatrixDataTrimmed(metaData, rowIndexes, colIndexes, readMatrices)
                : matrixHandler.readMatrixData(metaData, rowContainer.getIdColumnData(), colContainer.getIdColumnData(),
                rowIds, columnIds, readMatrices);
        setDataCubeParams(dataCube, sortingDataFile, dataCubeVersion, metaData, dataSheets);
        return dataCube;
    }

    /**
     * Like createAndFillDataContainer, but takes a list. The helper fills a local index list that
     * this method does not return. The result is a container of the given ids in list order.
     */
    private DataContainer getDataContainer(List<Long> columnIds, int defaultSize, PrimitiveList columnsInfo, String type) {
        int columnsSize = Preconditions.checkNotNull(columnIds).isEmpty() ? defaultSize : columnIds.size();
        ArrayLongList columnIdsList = new ArrayLongList(columnIds);
        List<Integer> columnIndexes = new ArrayList<>(columnsSize);
        MatrixDataHandlerHelper.fillIndexesByGridIds(columnsInfo, columnIdsList, columnIndexes, type);
        return defaultContainerFactory.create(columnIdsList.getLongArray());
    }

    /**
     * Loads the requested ids over the full grids and then cuts the cube to those ids in memory
     * with DataCubeOperations.trim. Null ids are passed on to trim unchanged.
     */
    private DataCube readTrimmedWithOverhead(SortedSet<Long> rowIds, SortedSet<Long> columnIds,
                                             Set<String> rowAnnotationColumnNames, Set<String> columnAnnotationColumnNames,
                                             Optional<Set<String>> matricesToRead) {
        DataCube dataCube = read(rowIds, columnIds, rowAnnotationColumnNames, columnAnnotationColumnNames, matricesToRead);
        return DataCubeOperations.trim(dataCube, rowIds, columnIds);
    }

    /**
     * Loads over the full grids by indexes and then cuts the cube to those indexes in memory.
     */
    private DataCube readTrimmedByIndexes(SortedSet<Integer> rowIndexes, SortedSet<Integer> columnIndexes,
                                          Optional<Set<String>> matricesToRead) {
        DataCube dataCube = readByIndexes(rowIndexes, columnIndexes, matricesToRead, false);
        return DataCubeOperations.trimByIndexes(dataCube, rowIndexes, columnIndexes);
    }

    /**
     * Can return null when the stored sorting data has no view indexes; readDataCubeViewIndexes
     * turns that into an empty set.
     */
    private int[] readSortedIndexes() {
        try {
            File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
            DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler()
                    .readSortingData(sortingDataFile);
            return sortingData.viewIndexes;
        } catch (IOException e) {
            throw new DataCubeException("Error reading sorted indexes from: " + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * The matrix handler is picked by version and rooted at the chunks subfolder. Reads pass the
     * chunk size from the header and writes pass the default.
     */
    protected DataCubeMatrixHandler getMatrixHandler(DataCubeVersion version, int chunkSize) {
        return DataCubeVersionService.getDataCubeMatrixHandler(version, new File(targetFolder, CHUNKS_SUBFOLDER_NAME), chunkSize);
    }

    /**
     * The row and column getters both call the same service method. They are separate protected
     * hooks, so a subclass can override one axis only.
     */
    protected DataCubeAnnotationHandler getAnnotationsHandlerForRows(DataCubeVersion version) {
        return DataCubeVersionService.getDataCubeAnnotationsHandler(version);
    }

    protected DataCubeAnnotationHandler getAnnotationsHandlerForColumns(DataCubeVersion version) {
        return DataCubeVersionService.getDataCubeAnnotationsHandler(version);
    }

    /**
     * Sorting is done only when the cube reports itself unsorted. Otherwise the same instance is
     * returned unchanged.
     */
    protected DataCube handleSorting(DataCube dataCube) {
        if (!dataCube.isSorted()) {
            return DataCubeOperations.sort(dataCube);
        } else {
            return dataCube;
        }
    }

    /**
     * Base factory that every overload below forwards to. The overloads are protected, so a
     * subclass can use the ids or column names they carry; by default those extra arguments are
     * not used.
     */
    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo) {
        return DataCube.createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo,
                                      List<Long> rowsIds, List<Long> columnsIds) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo,
                                      Set<String> rowColumnNames, Set<String> colColumnNames) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    protected DataCube createDataCube(String cubeName, DataContainer rowsInfo, DataContainer columnsInfo,
                                      List<Long> rowsIds, List<Long> columnsIds, Set<String> rowColumnNames,
                                      Set<String> colColumnNames) {
        return createDataCube(cubeName, rowsInfo, columnsInfo);
    }

    /**
     * Both grid getters return the single lazily created handler, so rows and columns share one
     * format.
     */
    protected DataCubeGridHandler getGridHandlerForRows() {
        return getGridHandler();
    }

    protected DataCubeGridHandler getGridHandlerForColumns() {
        return getGridHandler();
    }

    /**
     * A fresh handler is looked up by version on each call. Nothing is cached here.
     */
    protected DataCubeMetaDataHandler getMetaDataHandler(DataCubeVersion dataCubeVersion) {
        return DataCubeVersionService.getDataCubeMetaDataHandler(dataCubeVersion);
    }

    /**
     * Creates the default handler on first use unless a subclass already assigned the field.
     */
    protected DataCubeSortingDataHandler getSortingDataHandler() {
        if (dataCubeSortingDataHandler == null) {
            dataCubeSortingDataHandler = new DefaultDataCubeSortingDataHandler();
        }
        return dataCubeSortingDataHandler;
    }

    /**
     * Creates SingleGridDataCubeHandler once and reuses it for both axes.
     */
    private DataCubeGridHandler getGridHandler() {
        if (gridHandler == null) {
            gridHandler = new SingleGridDataCubeHandler();
        }
        return gridHandler;
    }

    /**
     * Reads only the annotation columns named in the criteria and indexes them by name. For each
     * criterion whose column exists, the whole data object of that column is compared with the
     * criterion value, and each column that passes contributes the grid id at its getIndex
     * position. The TreeSet removes duplicates and sorts the result. With no criteria the loop
     * adds nothing, and an empty set is returned.
     */
    private SortedSet<Long> getAnnotationsIds(DataContainerQuery query, DataContainerType containerType, DataCubeVersion dataCubeVersion) {
        Set<DataContainerCriterion> criteria = query.getQuery();
        Set<String> columnNames = Sets.newHashSet(Collections2.transform(criteria,
                new Function<DataContainerCriterion, String>() {
                    @Override
                    public String apply(DataContainerCriterion input) {
                        return input.getColumnName();
                    }
                }));
        DataContainerStorageFiles annotationsFiles = containerType == DataContainerType.ROWS ?
                createRowAnnotationStorageFilesItem() : createColumnAnnotationStorageFilesItem();
        Map<String, DataColumn> dataColumnMap = Maps.newHashMap();
        try {
            DataCubeAnnotationHandler annotationHandler = containerType == DataContainerType.ROWS ?
                    getAnnotationsHandlerForRows(dataCubeVersion) : getAnnotationsHandlerForColumns(dataCubeVersion);
            List<DataColumn> annotations = annotationHandler.readAnnotations(annotationsFiles,
                    columnNames);
            // Maps.uniqueIndex throws IllegalArgumentException when two read columns share a name.
            // The copy into a HashMap gives the name lookup below.
            dataColumnMap = Maps.newHashMap(Maps.uniqueIndex(annotations, new Function<DataColumn, String>() {
                @Override
                public String apply(DataColumn input) {
                    return input.getName();
                }
            }));
            List<DataColumn> result = Lists.newLinkedList();
            // A criterion naming a column that was not read is skipped. A column passes only when
            // its data object has the same class as the criterion value and is equal to it for
            // EQUALS, or unequal to it for NOT_EQUALS. Any other compare criterion adds nothing.
            for (DataContainerCriterion criterion : criteria) {
                DataColumn dataColumn = dataColumnMap.get(criterion.getColumnName());
                if (dataColumn != null) {
                    Object value = criterion.getValue();
                    @SuppressWarnings("unchecked")
                    PrimitiveList data = dataColumn.getData();
                    if (data.getClass().equals(value.getClass())
                            && ((criterion.getCriterion() == DataContainerCriterion.CompareCriterion.EQUALS
                            && data.equals(value))
                            || (criterion.getCriterion() == DataContainerCriterion.CompareCriterion.NOT_EQUALS
                            && !(data.equals(value))))) {
                        result.add(dataColumn);
                    }
                }
            }
            // The grid is read only after matching, to turn each passing column's index into a
            // stored id.
            File gridFile = containerType == DataContainerType.ROWS ?
                    new File(targetFolder, ROW_GRID_FILENAME) :
                    new File(targetFolder, COLUMN_GRID_FILENAME);
            DataCubeGridHandler gridHandler = containerType == DataContainerType.ROWS ?
                    getGridHandlerForRows() : getGridHandlerForColumns();
            DataContainer dataContainer = gridHandler.readGrid(gridFile);
            final PrimitiveList<Long> idColumn = dataContainer.getIdColumnData();
            return Sets.newTreeSet(Collections2.transform(result, new Function<DataColumn, Long>() {
                @Override
                public Long apply(DataColumn input) {
                    return idColumn.get(input.getIndex());
                }
            }));
        } catch (IOException e) {
            throw new DataCubeException(ERROR_READING_DATA_CUBE_MSG + targetFolder.getAbsolutePath(), e);
        }
    }

    /**
     * Bundles the three column-annotation files in the order the handlers take them: content,
     * strings header, strings content.
     */
    private DataContainerStorageFiles createColumnAnnotationStorageFilesItem(){
        return new DataContainerStorageFiles(new File(targetFolder, COL_ANNOTATIONS_FILENAME),
                                             new File(targetFolder, COL_ANNOTATIONS_STRINGS_HEADER_FILENAME),
                                             new File(targetFolder, COL_ANNOTATIONS_STRINGS_FILENAME));
    }
    
    /**
     * The row counterpart, with the same order of files.
     */
    private DataContainerStorageFiles createRowAnnotationStorageFilesItem(){
        return new DataContainerStorageFiles(new File(targetFolder, ROW_ANNOTATIONS_FILENAME),
                                         new File(targetFolder, ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME),
                                         new File(targetFolder, ROW_ANNOTATIONS_STRINGS_FILENAME));
    }
    
    /**
     * Adds data from disk into a cube that is already in memory. The header file and the stored
     * version are captured when the appender is built, and appendWithMoreContent builds a new one
     * for each call, so each append sees the current version file.
     */
    private class DataCubeAppender{
        private final File metaDataFile;
        private final DataCubeVersion dataCubeVersion;

        DataCubeAppender() {
            this.metaDataFile = new File(targetFolder, METADATA_FILENAME);
            this.dataCubeVersion = readDataCubeVersion(new File(targetFolder, VERSION_FILENAME));
        }

        /**
         * Empty id sets expand to every id already in originalCube, not to every stored id. Row
         * annotations are filled first, then column annotations, then matrices. IO failures are
         * wrapped in a DataCubeException, and the same mutated cube is returned.
         */
        private DataCube appendDataCube(DataCube originalCube, SortedSet<Long> rowIds, SortedSet<Long> columnIds, Set<String> matricesToRead) {
            DataContainer originalColumnsInfo = originalCube.getColumnsInfo();
            DataContainer originalRowsInfo = originalCube.getRowsInfo();
            SortedSet<Long> filteredColIds = columnIds.isEmpty() ? Sets.newTreeSet(originalColumnsInfo.getIdColumnData()) : columnIds;
            SortedSet<Long> filteredRowIds = rowIds.isEmpty() ? Sets.newTreeSet(originalRowsInfo.getIdColumnData()) : rowIds;
            try {
                populateRowsWithMissingData(originalRowsInfo, filteredRowIds);
                populateColumnsWithMissingData(originalColumnsInfo, filteredColIds);
                // An empty request means only the sheets the cube already has are refreshed.
                // Sheets that exist only on disk are not added in that case.
                if (!matricesToRead.isEmpty()) {
                    appendMatrices(originalCube, filteredColIds, filteredRowIds, matricesToRead);
                } else {
                    // read everything
                    appendMatrices(originalCube, filteredColIds, filteredRowIds, Sets.newTreeSet(originalCube.getSheetNames()));
                }
                return originalCube;
            } catch (IOException e) {
                throw new DataCubeException("Error appending datacube with more content from " + targetFolder.getAbsolutePath(), e);
            }
        }

        /**
         * Reads the requested matrices for the given ids, using the original cube's id columns as
         * the grid, after checking every name against the header. A sheet already in the cube is
         * merged cell by cell; a new sheet is added whole.
         */
        private void appendMatrices(DataCube originalCube, SortedSet<Long> columnIds, SortedSet<Long> rowIds, Set<String> matricesToRead) throws IOException {
            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler(dataCubeVersion).readMetaData(metaDataFile);
            DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize);
            PrimitiveList<Long> rowIdColumn = originalCube.getRowsInfo().getIdColumnData();
            PrimitiveList<Long> colIdColumn = originalCube.getColumnsInfo().getIdColumnData();
            checkMatrixNames(matricesToRead, metaData);
            Map<String, Matrix> dataSheets = matrixHandler.readMatrixData(metaData, rowIdColumn, colIdColumn,
                    rowIds.stream().collect(Collectors.toList()), columnIds.stream().collect(Collectors.toList()),
                    Optional.of(matricesToRead));
            for (String sheetName : dataSheets.keySet()) {
                if (originalCube.getSheetNames().contains(sheetName)) {
                    mergeMatrices(originalCube, originalCube.getSheet(sheetName), dataSheets.get(sheetName), columnIds, rowIds);
                } else {
                    originalCube.addSheet(sheetName, dataSheets.get(sheetName));
                }

            }
        }

        /**
         * Collects every requested name missing from the header and fails once, listing all of
         * them. For example, stored {"a","b"} with requested {"a","c"} throws, naming "c".
         */
        private void checkMatrixNames(Set<String> matrixNamesToRead, DataCubeMetaDataHandler.MetaData metaData) {
            Set<String> acceptableNames = metaData.sheetInfo.stream().map(matrixSheetInfo -> matrixSheetInfo.sheetName).collect(Collectors.toSet());
            Set<String> invalidNames = matrixNamesToRead.stream().filter(name -> !acceptableNames.contains(name)).collect(Collectors.toSet());
            if (invalidNames.size() > 0) {
                throw new DataCubeException(
                        "Tried to read non-existent matrix/matrices: " + String.join(",", invalidNames) + "."
                );
            }
        }

        /**
         * For each requested row and column id, finds its position in the original cube and copies
         * the cell at that same position from the read matrix. Both matrices must therefore share
         * the original cube's layout. Cells outside the requested ids keep their old values; for
         * example, rows {7} and columns {3, 4} copy two cells.
         */
        private void mergeMatrices(DataCube originalCube, Matrix originalMatrix, Matrix targetMatrix, SortedSet<Long> filteredColIds, SortedSet<Long> filteredRowIds) {
            filteredRowIds.forEach(rowId -> {
                int rowIndex = originalCube.getRowsInfo().getIndexForId(rowId);
                filteredColIds.forEach(columnId -> {
                    int columnIndex = originalCube.getColumnsInfo().getIndexForId(columnId);
                    originalMatrix.setItem(rowIndex, columnIndex, targetMatrix.getItem(rowIndex, columnIndex));
                });
            });
        }

        /**
         * The full stored row grid is read so that the handler can locate the requested ids among
         * the stored positions.
         */
        private void populateRowsWithMissingData(DataContainer originalRowsInfo, SortedSet<Long> filteredRowIds) throws IOException {
            File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
            DataContainer wholeRowGrid = getGridHandlerForRows().readGrid(rowGridFile);
            DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
            populateAnnotationsWithMissingData(rowAnnotationsFiles, originalRowsInfo, filteredRowIds, wholeRowGrid, DataContainerType.ROWS);
        }

        /**
         * The column counterpart, reading the full stored column grid for the same purpose.
         */
        private void populateColumnsWithMissingData(DataContainer originalColumnsInfo, SortedSet<Long> filteredColIds) throws IOException {
            File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
            DataContainer wholeColumnGrid = getGridHandlerForColumns().readGrid(columnGridFile);
            DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
            populateAnnotationsWithMissingData(columnAnnotationsFiles, originalColumnsInfo, filteredColIds, wholeColumnGrid, DataContainerType.COLUMNS);
        }

        /**
         * Reads the annotations for the ids against the stored grid. For each read column and each
         * id, the value is taken at that id's position in the target container and written to the
         * target column of the same name at that position. The read column is therefore expected
         * to use the target's indexing. Null values are skipped, so existing values survive.
         */
        private void populateAnnotationsWithMissingData(DataContainerStorageFiles annotationsFiles,
                                                        DataContainer targetDataContainer,
                                                        SortedSet<Long> idsToPopulateWith,
                                                        DataContainer wholeGrid,
                                                        DataContainerType type) throws IOException {
            DataCubeAnnotationHandler annotationHandler = type == DataContainerType.ROWS ?
                    getAnnotationsHandlerForRows(dataCubeVersion) : getAnnotationsHandlerForColumns(dataCubeVersion);
            List<DataColumn> rowAnnotations = annotationHandler.
                    readAnnotations(annotationsFiles, wholeGrid.getIdColumnData(), idsToPopulateWith);
            for (final DataColumn rowAnnotation : rowAnnotations) {
                idsToPopulateWith.forEach(id -> {
                    int index = targetDataContainer.getIndexForId(id);
                    Object cellData = rowAnnotation.getData().get(index);
                    if (cellData != null) {
                        DataColumn dataColumn = targetDataContainer.getColumn(rowAnnotation.getName());
                        dataColumn.getData().set(index, cellData);
                    }
                });
            }
        }
    }

    /**
     * Rewrites single parts of an existing cube folder: the matrices with the header, the sorting
     * data, or one axis's grid and annotations. Each method touches only the files it names.
     */
    public class DataCubePartWriter {

        /**
         * Writes the given matrices into the chunks folder, then rewrites the header so that its
         * sheet list is exactly these matrices, then rewrites the version file. Name, counts,
         * types, chunk size and attributes in the header come from originalMetaData.
         */
        public void writeMatrices(Map<String, Matrix> matricesToWrite,
                                  DataCubeMetaData originalMetaData,
                                  DataCubeVersion dataCubeVersion) {
            try {
                File chunksFolder = new File(targetFolder, CHUNKS_SUBFOLDER_NAME);
                File metaDataFile = new File(targetFolder, METADATA_FILENAME);
                File versionFile = new File(targetFolder, VERSION_FILENAME);
                DataCubeVersion dataCubeVersionUsed = readDataCubeVersion(versionFile);
                // Uses the stored version whichever one is requested, so handlers write the same
                // format as the parts of the stored cube that are not rewritten here.
                DataCubeVersion dataCubeVersionToUse = dataCubeVersionUsed;
                // Creates the chunks folder, and any missing parents, when it does not exist yet.
                // If that fails, nothing is written.
                if (!chunksFolder.exists()) {
                    if (!chunksFolder.mkdirs()) {
                        throw new IllegalStateException("Error persisting matrices: cannot create folder for chunks: " +
                                chunksFolder.getAbsolutePath());
                    }
                }
                // Chunks are written with the default size. The header below copies its chunk size
                // from originalMetaData.
                int chunkSize = DEFAULT_MATRIX_CHUNK_SIZE;
                DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersionToUse, chunkSize);

                LOGGER.debug("Writing matrix data...");
                matrixHandler.writeMatrixData(Maps.<String, Matrix>newLinkedHashMap(matricesToWrite));
                LOGGER.debug("Matrix data written.");

                LOGGER.debug("Writing header...");
                // The last argument is the number of sheets, taken from the map size. The sheet
                // list itself is filled in the loop below.
                DataCubeMetaDataHandler.MetaData updatedMetaData = new DataCubeMetaDataHandler.MetaData(
                        originalMetaData.dataCubeName,
                        originalMetaData.rowCount,
                        originalMetaData.colCount,
                        originalMetaData.rowType,
                        originalMetaData.colType,
                        originalMetaData.chunkSize,
                        matricesToWrite.size());
                // Copies every original attribute, so attributes survive the header rewrite.
                updatedMetaData.attributes.putAll(originalMetaData.attributes.values);
                // Sheet entries follow the map's iteration order, each with the matrix's primitive
                // element type.
                for (Map.Entry<String, Matrix> matrixEntry : matricesToWrite.entrySet()) {
                    updatedMetaData.sheetInfo.add(new DataCubeMetaDataHandler.MatrixSheetInfo(matrixEntry.getKey(),
                            matrixEntry.getValue().getPrimitiveType()));
                }
                // Uses the writeHeader overload that takes MetaData, not the one persist uses with
                // a whole cube.
                getMetaDataHandler(dataCubeVersionToUse).writeHeader(metaDataFile, updatedMetaData);
                LOGGER.debug("Header written.");

                LOGGER.debug("Writing datacube version...");
                // Writes back the same version that was just read, so the stored version does not
                // change.
                LocalDataCubeVersionReader.write(versionFile, dataCubeVersionToUse);
                LOGGER.debug("Done writing datacube version. version is " +
                        dataCubeVersionToUse);
            } catch (IOException e) {
                // Logged at info level, unlike the other writers, and then wrapped in a
                // DataCubeException.
                String message = "Writing matrices failed: " + e.getMessage();
                LOGGER.info(message, e);
                throw new DataCubeException(message, e);
            }
        }

        /**
         * Overwrites only the sorting file. The indexes are stored as given, with no check against
         * the row count.
         */
        public void writeSortingData(int[] sortedIndexes) {
            File sortingDataFile = new File(targetFolder, SORTING_FILENAME);
            try {
                LOGGER.debug("Writing sorting data...");
                getSortingDataHandler().writeSortingData(sortingDataFile, new DataCubeSortingDataHandler.SortingData(sortedIndexes));
                LOGGER.debug("Sorting data written.");
            } catch (IOException e) {
                String message = "Writing Sorting datafailed: " + e.getMessage();
                LOGGER.error(message, e);
                throw new DataCubeException(message, e);
            }
        }

        /**
         * Rewrites the column grid and then the column annotation files, using the annotation
         * handler of the stored version. The header, the matrices and the row files are left as
         * they are.
         */
        public void writeColumnAnnotations(DataContainer columns) {
            File versionFile = new File(targetFolder, VERSION_FILENAME);
            DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
            File columnGridFile = new File(targetFolder, COLUMN_GRID_FILENAME);
            DataContainerStorageFiles columnAnnotationsFiles = createColumnAnnotationStorageFilesItem();
            try {
                LOGGER.debug("Writing column grid...");
                getGridHandlerForColumns().writeGrid(columnGridFile, columns);
                LOGGER.debug("Column grid written.");

                LOGGER.debug("Writing column annotations...");
                getAnnotationsHandlerForColumns(dataCubeVersion).writeAnnotations(columnAnnotationsFiles,
                        columns.getDataOnlyColumns());
                LOGGER.debug("column annotations written.");
            } catch (IOException e) {
                String message = "Writing  column annotations failed: " + e.getMessage();
                LOGGER.error(message, e);
                throw new DataCubeException(message, e);
            }
        }

        /**
         * The row counterpart: rewrites the row grid and then the row annotation files, with the
         * handler chosen by the stored version. All other files are left as they are.
         */
        public void writeRowAnnotations(DataContainer rows) {
            File versionFile = new File(targetFolder, VERSION_FILENAME);
            DataCubeVersion dataCubeVersion = readDataCubeVersion(versionFile);
            File rowGridFile = new File(targetFolder, ROW_GRID_FILENAME);
            DataContainerStorageFiles rowAnnotationsFiles = createRowAnnotationStorageFilesItem();
            try {
                LOGGER.debug("Writing row grid...");
                getGridHandlerForRows().writeGrid(rowGridFile, rows);
                LOGGER.debug("Row grid written.");

                LOGGER.debug("Writing row annotations...");
                getAnnotationsHandlerForRows(dataCubeVersion).writeAnnotations(rowAnnotationsFiles,
                        rows.getDataOnlyColumns());
                LOGGER.debug("row annotations written.");
            } catch (IOException e) {
                String message = "Writing  row annotations failed: " + e.getMessage();
                LOGGER.error(message, e);
                throw new DataCubeException(message, e);
            }
        }

    }
}
