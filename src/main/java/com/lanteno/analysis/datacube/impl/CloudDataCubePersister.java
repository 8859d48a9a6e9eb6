/*
 * Stores a data cube in cloud storage and reads it back, using a local temporary folder as a
 * staging area in both directions. persist writes the cube with LocalDataCubePersister into a new
 * temp directory, uploads the folder's contents under the cube's cloud prefix and then removes the
 * local copy. Each read method first queues the binary files it needs on the shared
 * CloudDataCubeDownloader with addFile and then calls download; only after that are the local
 * files parsed, by the local persister or by handlers chosen from the stored cube version. Matrix
 * data is not queued up front but read through a cloud matrix handler built from the same
 * downloader, the metadata chunk size and the cube's cloud reference. Every read creates its own
 * temp directory and deletes it in a finally block.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Optional;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.DataCubeOperations;
import com.lanteno.analysis.datacube.DataCubeVersion;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMatrixHandler;
import com.lanteno.analysis.datacube.internal.DataCubeMetaDataHandler;
import com.lanteno.analysis.datacube.internal.DataCubeSortingDataHandler;
import com.lanteno.analysis.datacube.internal.DataCubeVersionService;
import com.lanteno.analysis.datacube.internal.impl.DefaultDataCubeSortingDataHandler;
import com.lanteno.analysis.datacube.internal.impl.PersisterHelper;
import com.lanteno.analysis.datacube.internal.impl.SingleGridDataCubeHandler;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.analysis.storage.cloud.CloudStorageService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;
import org.joda.primitives.list.PrimitiveList;

/**
 * Holds no cube data itself: each call resolves the cube's cloud prefix from dataCubeReference and
 * stages files in a temp folder.
 */
public class CloudDataCubePersister implements DataCubePersister {
    /**
     * Object names under the cube's cloud prefix, reused as file names in the temp folder; each
     * annotation side has a main file, a strings header file and a strings content file.
     */
    public static final String ROW_ANNOTATIONS_FILENAME = "rowAnnotations.bin";
    public static final String ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME = "rowAnnotationsStringsHeader.bin";
    public static final String ROW_ANNOTATIONS_STRINGS_FILENAME = "rowAnnotationsStringsContent.bin";
    public static final String COL_ANNOTATIONS_FILENAME = "colAnnotations.bin";
    public static final String COL_ANNOTATIONS_STRINGS_HEADER_FILENAME = "colAnnotationsStringsHeader.bin";
    public static final String COL_ANNOTATIONS_STRINGS_FILENAME = "colAnnotationsStringsContent.bin";
    public static final String COLUMN_GRID_FILENAME = "columnGrid.bin";
    public static final String ROW_GRID_FILENAME = "rowGrid.bin";

    /**
     * Static, so it applies to every instance. When true, read() also downloads the row and column
     * annotation main files and may trim the result afterwards; when false those two files are
     * described by cloud references instead.
     */
    public static boolean downloadFilesFully = true;

    /**
     * Passed to the CloudDataCubeDownloader constructor as its number of parallel tasks.
     */
    private static final int NUMBER_OF_PARALLEL_TASKS = 10;

    /**
     * Prefix for the temp folders of the read methods; persist uses its own prefix.
     */
    private static final String TEMP_DIRECTORY_PREFIX = "cloud_datacube";
    private static final Logger LOGGER = Logger.getLogger(CloudDataCubePersister.class);

    /**
     * The grid names hold the same strings as ROW_GRID_FILENAME and COLUMN_GRID_FILENAME, so
     * read() and readDataCubeDescription() fetch the same objects.
     */
    private static final String SORTING_BIN = "sorting.bin";
    private static final String ROW_GRID_BIN = "rowGrid.bin";
    private static final String COLUMN_GRID_BIN = "columnGrid.bin";
    private static final String METADATA_BIN = "metadata.bin";
    private static final String VERSION_BIN = "version.bin";
    /**
     * Created once in the constructor and used by every read method, which queues files and then
     * calls download; the same instance is handed to the cloud matrix and annotation handlers.
     */
    private final CloudDataCubeDownloader cloudDataCubeDownloader;
    private final CloudStorageService cloudStorageService;
    /**
     * Created lazily by getSortingDataHandler when still null, so a subclass may assign its own
     * handler first.
     */
    protected DataCubeSortingDataHandler dataCubeSortingDataHandler;
    /**
     * Identifies the cube; CloudUtils turns it into the cloud prefix for every upload, download
     * and delete, and persist returns it unchanged.
     */
    private DataCubeReference dataCubeReference;

    public CloudDataCubePersister(DataCubeReference ref, CloudStorageService cloudStorageService) {
        this.dataCubeReference = ref;
        this.cloudStorageService = cloudStorageService;
        this.cloudDataCubeDownloader = new CloudDataCubeDownloader(this.cloudStorageService, NUMBER_OF_PARALLEL_TASKS);
    }

    /**
     * Adds the columns to the target container in list order, changing the container in place.
     */
    private static void appendColumns(DataContainer targetContainer, List<DataColumn> columnsToAdd) {
        for (DataColumn dataColumn : columnsToAdd) {
            targetContainer.addColumn(dataColumn);
        }
    }

    /**
     * Picks the cloud matrix handler for the stored version; chunkSize comes from the cube's
     * metadata.
     */
    private static DataCubeMatrixHandler getMatrixHandler(DataCubeVersion dataCubeVersion, int chunkSize,
                                                          CloudDataCubeDownloader cloudDataCubeDownloader, DataCubeReference dataCubeReference) {
        return DataCubeVersionService.getCloudDataCubeMatrixHandler(dataCubeVersion, cloudDataCubeDownloader, chunkSize,
            CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference));
    }

    /**
     * Points all three column annotation files at local paths inside targetFolder, for use after
     * they have been downloaded there.
     */
    private static DataContainerStorageFiles createColumnAnnotationStorageFilesItem(File targetFolder) {
        return new DataContainerStorageFiles(new File(targetFolder, COL_ANNOTATIONS_FILENAME), new File(targetFolder, COL_ANNOTATIONS_STRINGS_HEADER_FILENAME), new File(targetFolder, COL_ANNOTATIONS_STRINGS_FILENAME));
    }

    /**
     * Row counterpart of createColumnAnnotationStorageFilesItem, with the row annotation file
     * names.
     */
    private static DataContainerStorageFiles createRowAnnotationStorageFilesItem(File targetFolder) {
        return new DataContainerStorageFiles(new File(targetFolder, ROW_ANNOTATIONS_FILENAME), new File(targetFolder, ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME), new File(targetFolder, ROW_ANNOTATIONS_STRINGS_FILENAME));
    }

    /**
     * The cube's cloud location is fixed by the reference given to the constructor, so persisting
     * a second cube through one instance uploads to the same prefix.
     */
    @Override
    public DataCubeReference persist(DataCube dataCube) {
        try {
            File cloudDataCube = Files.createTempDirectory("cloudDataCube").toFile();
            LocalDataCubePersister localDataCubePersister = new LocalDataCubePersister(cloudDataCube);
            // The local persister writes the same file layout that read() later downloads by name.
            localDataCubePersister.persist(dataCube);
            cloudStorageService.uploadFolderContentsToCloud(cloudDataCube, CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference));
            // Deletes only the local staging copy; the uploaded files stay in the cloud.
            localDataCubePersister.removeDataCube();
            return dataCubeReference;
        } catch (IOException e) {
            // Temp directory and upload I/O failures surface as DataCubeException.
            throw new DataCubeException(e);
        }
    }

    /**
     * Downloads the metadata, version, grids, sorting data and annotation files, maps the query's
     * indexes or ids to positions, and builds the cube through readByIndexes.
     */
    @Override
    public DataCube read(DataCubeQuery query, boolean trim) {
        File datacubeFolder = null;
        try {
            // A fresh directory per call keeps the files of separate reads apart.
            Path tempDirectory = Files.createTempDirectory(TEMP_DIRECTORY_PREFIX);
            datacubeFolder = tempDirectory.toFile();
            LocalDataCubePersister localDataCubePersister = new LocalDataCubePersister(datacubeFolder);
            // The query may select by position or by id on each axis; toIntIndexList later
            // resolves both against the grids.
            SortedSet<Long> rowIndexes = query.getRowIndexes();
            SortedSet<Long> columnIndexes = query.getColumnIndexes();
            SortedSet<Long> rowIds = query.getRowIds();
            SortedSet<Long> columnIds = query.getColumnIds();
            Set<String> rowAnnotationColumnNames = query.getRowAnnotationColumnNames();
            Set<String> columnAnnotationColumnNames = query.getColumnAnnotationColumnNames();
            CloudStorageItemReference parentCloudReference = CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference);

            // These five files are needed for any read: the version selects the handlers, the
            // metadata gives chunk size and counts, the grids give the ids and sorting.bin gives
            // the view indexes.
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(METADATA_BIN), new File(datacubeFolder, METADATA_BIN));
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(VERSION_BIN), new File(datacubeFolder, VERSION_BIN));
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(ROW_GRID_BIN), new File(datacubeFolder, ROW_GRID_BIN));
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(COLUMN_GRID_BIN), new File(datacubeFolder, COLUMN_GRID_BIN));
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(SORTING_BIN), new File(datacubeFolder, SORTING_BIN));

            CloudStorageItemReference rowAnnotationsRef = parentCloudReference.childReference(ROW_ANNOTATIONS_FILENAME);
            CloudStorageItemReference rowAnnotationsStringsHeaderRef = parentCloudReference.childReference(ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME);
            CloudStorageItemReference rowAnnotationsStringsRef = parentCloudReference.childReference(ROW_ANNOTATIONS_STRINGS_FILENAME);
            CloudStorageItemReference colAnnotationsRef = parentCloudReference.childReference(COL_ANNOTATIONS_FILENAME);
            CloudStorageItemReference colAnnotationsStringsHeaderRef = parentCloudReference.childReference(COL_ANNOTATIONS_STRINGS_HEADER_FILENAME);
            CloudStorageItemReference colAnnotationsStringsRef = parentCloudReference.childReference(COL_ANNOTATIONS_STRINGS_FILENAME);

            // The strings header and content files are downloaded in both modes; only the main
            // annotation files depend on downloadFilesFully.
            cloudDataCubeDownloader.addFile(rowAnnotationsStringsHeaderRef, new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME));
            cloudDataCubeDownloader.addFile(rowAnnotationsStringsRef, new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_FILENAME));

            cloudDataCubeDownloader.addFile(colAnnotationsStringsHeaderRef, new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_HEADER_FILENAME));
            cloudDataCubeDownloader.addFile(colAnnotationsStringsRef, new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_FILENAME));

            if (downloadFilesFully) {
                cloudDataCubeDownloader.addFile(rowAnnotationsRef, new File(datacubeFolder, ROW_ANNOTATIONS_FILENAME));
                cloudDataCubeDownloader.addFile(colAnnotationsRef, new File(datacubeFolder, COL_ANNOTATIONS_FILENAME));
            }

            // Nothing is fetched until here, so every queued file is present before the first
            // parse below.
            cloudDataCubeDownloader.download();
            // The version is read first because it selects the metadata, annotation and matrix
            // handlers.
            DataCubeVersion dataCubeVersion = localDataCubePersister.readDataCubeVersion(new File(datacubeFolder, VERSION_BIN));

            DataCubeMetaDataHandler.MetaData metaData = getMetaDataHandler(dataCubeVersion).readMetaData(new File(datacubeFolder, METADATA_BIN));

            // Both grids are parsed by the same handler; an IOException here becomes a
            // DataCubeException, which the outer IOException catch does not intercept, while the
            // finally block still deletes the folder.
            SingleGridDataCubeHandler gridDataCubeHandler = new SingleGridDataCubeHandler();
            DataContainer rowInfo;
            try {
                rowInfo = gridDataCubeHandler.readGrid(new File(datacubeFolder, ROW_GRID_BIN));
            } catch (IOException e) {
                throw new DataCubeException(e);
            }
            DataContainer columnInfo;
            try {
                columnInfo = gridDataCubeHandler.readGrid(new File(datacubeFolder, COLUMN_GRID_BIN));
            } catch (IOException e) {
                throw new DataCubeException(e);
            }

            DataContainerStorageFiles columnAnnotationStorageFilesItem, rowAnnotationStorageFilesItem;
            // With full downloads the annotation files are purely local; otherwise the storage
            // files also carry the cloud references, and annotationHandlerForFiles picks the
            // handler by the storage files' isLocal flag.
            if (downloadFilesFully) {
                columnAnnotationStorageFilesItem = createColumnAnnotationStorageFilesItem(datacubeFolder);
                rowAnnotationStorageFilesItem = createRowAnnotationStorageFilesItem(datacubeFolder);
            } else {
                columnAnnotationStorageFilesItem = new DataContainerStorageFiles(
                    colAnnotationsRef,
                    colAnnotationsStringsHeaderRef,
                    colAnnotationsStringsRef,
                    new File(datacubeFolder, COL_ANNOTATIONS_FILENAME),
                    new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_HEADER_FILENAME),
                    new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_FILENAME)
                );
                rowAnnotationStorageFilesItem = new DataContainerStorageFiles(
                    rowAnnotationsRef,
                    rowAnnotationsStringsHeaderRef,
                    rowAnnotationsStringsRef,
                    new File(datacubeFolder, ROW_ANNOTATIONS_FILENAME),
                    new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME),
                    new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_FILENAME)
                );
            }

            // A null list is treated by readByIndexes as every row or column of the grid.
            List<Integer> rowIndexList = DataCubeOperations.toIntIndexList(rowIndexes, rowIds, rowInfo, "row");
            List<Integer> colIndexList = DataCubeOperations.toIntIndexList(columnIndexes, columnIds, columnInfo, "column");

            DataCube dataCube = readByIndexes(
                rowIndexList, colIndexList,
                rowAnnotationColumnNames, columnAnnotationColumnNames, PersisterHelper.getMatricesToRead(query),
                rowInfo, columnInfo, rowAnnotationStorageFilesItem, columnAnnotationStorageFilesItem,
                metaData, new File(datacubeFolder, SORTING_BIN), dataCubeVersion, trim);

            // Trims again only when both full download and trimming apply and a count still
            // differs from the request; for example 3 requested rows against a 100-row cube
            // triggers trimByIndexes. A null index list never triggers it.
            if (downloadFilesFully && trim) {
                boolean rowsRequireTrimming = rowIndexList != null && dataCube.getRowCount() != rowIndexList.size();
                boolean colsRequireTrimming = colIndexList != null && dataCube.getColumnCount() != colIndexList.size();

                if (rowsRequireTrimming || colsRequireTrimming) {
                    dataCube = DataCubeOperations.trimByIndexes(dataCube, rowIndexList, colIndexList);
                }

            }
            return dataCube;

        } catch (IOException e) {
            // Covers temp directory creation and the download and version and metadata reads.
            throw new DataCubeException("Can't read datacube from the Cloud", e);
        } finally {
            // An exception thrown here replaces both the returned cube and any exception already
            // propagating from the try block.
            if (datacubeFolder != null) {
                try {
                    FileUtils.deleteDirectory(datacubeFolder);
                } catch (IOException ei) {
                    throw new DataCubeException("Unable to delete temp folder for the datacube", ei);
                }
            }
        }
    }

    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {
        // Always throws NotImplementedException, whatever the arguments.
        throw new NotImplementedException("readWithOverhead method not implemented.");
    }

    @Override
    public DataCube read(DataContainerQuery rowAnnotationQuery, DataContainerQuery columnAnnotationQuery, boolean trim) {
        // Returns null without touching storage.
        return null;
    }

    @Override
    public DataContainer readDataContainer(SortedSet<Long> ids, DataContainerType type) {
        // Returns null without touching storage.
        return null;
    }

    @Override
    public DataContainer readDataContainer(DataContainerQuery query, DataContainerType type) {
        // Returns null without touching storage.
        return null;
    }

    @Override
    public DataCube appendWithMoreContent(DataCube originalCube, DataCubeQuery query) {
        // Returns null and leaves originalCube as it is.
        return null;
    }

    /**
     * Downloads only sorting.bin and lets the local persister read the view indexes from the temp
     * folder, which is deleted afterwards.
     */
    @Override
    public LinkedHashSet<Integer> readDataCubeViewIndexes() {
        LinkedHashSet set;
        File datacubeFolder = null;
        try {
            datacubeFolder = Files.createTempDirectory(TEMP_DIRECTORY_PREFIX).toFile();
            LocalDataCubePersister localDataCubePersister = new LocalDataCubePersister(datacubeFolder);
            CloudStorageItemReference parentCloudReference = CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(SORTING_BIN), new File(datacubeFolder, SORTING_BIN));
            cloudDataCubeDownloader.download();
            set = localDataCubePersister.readDataCubeViewIndexes();
        } catch (IOException e) {
            throw new DataCubeException(e);
        } finally {
            try {
                if (datacubeFolder != null) {
                    FileUtils.deleteDirectory(datacubeFolder);
                }
            } catch (IOException ei) {
                throw new DataCubeException(ei);
            }
        }
        // Reached only when the try block and the folder deletion both succeeded.
        return set;
    }

    /**
     * Fetches only metadata.bin and version.bin, then reads the metadata with the local persister
     * over the temp folder.
     */
    @Override
    public DataCubeMetaData readDataCubeMetaData() {
        DataCubeMetaData data;
        File datacubeFolder = null;
        try {
            datacubeFolder = Files.createTempDirectory(TEMP_DIRECTORY_PREFIX).toFile();
            LocalDataCubePersister localDataCubePersister = new LocalDataCubePersister(datacubeFolder);

            CloudStorageItemReference parentCloudReference = CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference);
            File tempMetadataFile = new File(datacubeFolder, METADATA_BIN);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(METADATA_BIN), tempMetadataFile);

            File tempVersionFile = new File(datacubeFolder, VERSION_BIN);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(VERSION_BIN), tempVersionFile);

            cloudDataCubeDownloader.download();

            data = localDataCubePersister.readDataCubeMetaData();

        } catch (IOException e) {
            throw new DataCubeException(e);
        } finally {
            try {
                if (datacubeFolder != null) {
                    FileUtils.deleteDirectory(datacubeFolder);
                }
            } catch (IOException ei) {
                throw new DataCubeException("Unable to delete temp folder for the datacube", ei);
            }
        }
        return data;
    }

    /**
     * Downloads the metadata, version, both grids and all six annotation files regardless of the
     * fetch flags; sorting data and matrix chunks are not fetched.
     */
    @Override
    public DataCubeDescription readDataCubeDescription(boolean fetchRowsDescription, boolean fetchColumnsDescription, boolean fetchMatrixDescription, boolean fetchAttributes) {
        DataCubeDescription description;
        File datacubeFolder = null;
        try {
            datacubeFolder = Files.createTempDirectory(TEMP_DIRECTORY_PREFIX).toFile();
            LocalDataCubePersister localDataCubePersister = new LocalDataCubePersister(datacubeFolder);

            CloudStorageItemReference parentCloudReference = CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference);
            File tempMetadataFile = new File(datacubeFolder, METADATA_BIN);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(METADATA_BIN), tempMetadataFile);

            File tempVersionFile = new File(datacubeFolder, VERSION_BIN);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(VERSION_BIN), tempVersionFile);

            File colGridFile = new File(datacubeFolder, COLUMN_GRID_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(COLUMN_GRID_FILENAME), colGridFile);

            File rowGridFile = new File(datacubeFolder, ROW_GRID_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(ROW_GRID_FILENAME), rowGridFile);

            File rowAnnotationsFile = new File(datacubeFolder, ROW_ANNOTATIONS_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(ROW_ANNOTATIONS_FILENAME), rowAnnotationsFile);

            File rowAnnotationsStringsHeaderFile = new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(ROW_ANNOTATIONS_STRINGS_HEADER_FILENAME), rowAnnotationsStringsHeaderFile);

            File rowAnnotationsStringsContentFile = new File(datacubeFolder, ROW_ANNOTATIONS_STRINGS_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(ROW_ANNOTATIONS_STRINGS_FILENAME), rowAnnotationsStringsContentFile);

            File colAnnotationsFile = new File(datacubeFolder, COL_ANNOTATIONS_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(COL_ANNOTATIONS_FILENAME), colAnnotationsFile);

            File colAnnotationsStringsHeaderFile = new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_HEADER_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(COL_ANNOTATIONS_STRINGS_HEADER_FILENAME), colAnnotationsStringsHeaderFile);

            File colAnnotationsStringsContentFile = new File(datacubeFolder, COL_ANNOTATIONS_STRINGS_FILENAME);
            cloudDataCubeDownloader.addFile(parentCloudReference.childReference(COL_ANNOTATIONS_STRINGS_FILENAME), colAnnotationsStringsContentFile);

            cloudDataCubeDownloader.download();

            // Create a "chunks" entry in the temp folder before reading the description
            File chunksFolder = new File(datacubeFolder, "chunks");
            boolean created = chunksFolder.createNewFile();
            // A false result is only logged; the description is read anyway.
            if (!created) {
                LOGGER.warn("Cannot create chunks folder for the datacube at " + chunksFolder.getAbsolutePath());
            }

            // The local persister builds the description from the downloaded files, honouring the
            // four fetch flags.
            description = localDataCubePersister.readDataCubeDescription(fetchRowsDescription, fetchColumnsDescription, fetchMatrixDescription, fetchAttributes);
        } catch (IOException e) {
            throw new DataCubeException(e);
        } finally {
            try {
                if (datacubeFolder != null) {
                    FileUtils.deleteDirectory(datacubeFolder);
                }
            } catch (IOException ei) {
                throw new DataCubeException("Unable to delete temp folder for the datacube", ei);
            }
        }
        return description;
    }

    @Override
    public Map<String, Matrix> readMatrices(Optional<Set<String>> matricesToRead) {
        // Returns null for any selection, including an absent Optional.
        return null;
    }

    /**
     * Deletes the cube's whole cloud prefix; no local files are involved.
     */
    @Override
    public void removeDataCube() {
        CloudStorageItemReference parentCloudReference = CloudUtils.getDataCubeCloudStorageItemReference(dataCubeReference);
        cloudStorageService.deleteFromCloud(parentCloudReference);
    }

    /**
     * Turns null index lists into full ranges, maps positions to ids through the grids' id columns
     * and passes both forms on. For example, with row ids [10, 20, 30] and rowIndexes [0, 2],
     * rowIds becomes [10, 30].
     */
    private DataCube readByIndexes(List<Integer> rowIndexes,
                                   List<Integer> columnIndexes,
                                   Set<String> rowColumnNames,
                                   Set<String> colColumnNames,
                                   Optional<Set<String>> matricesToRead,
                                   DataContainer<?> rowsInfo,
                                   DataContainer<?> columnsInfo,
                                   DataContainerStorageFiles rowAnnotationFiles,
                                   DataContainerStorageFiles colAnnotationFiles,
                                   DataCubeMetaDataHandler.MetaData metaData,
                                   File sortingDataFile,
                                   DataCubeVersion dataCubeVersion,
                                   boolean trim) {
        // A grid with 4 rows yields [0, 1, 2, 3].
        if (rowIndexes == null) {
            rowIndexes = new ArrayList<>(rowsInfo.getRowCount());
            for (int i = 0; i < rowsInfo.getRowCount(); i++) {
                rowIndexes.add(i);
            }
        }
        if (columnIndexes == null) {
            // The column grid holds one row per cube column, so its row count is the column count.
            columnIndexes = new ArrayList<>(columnsInfo.getRowCount());
            for (int i = 0; i < columnsInfo.getRowCount(); i++) {
                columnIndexes.add(i);
            }
        }


        PrimitiveList<Long> rowIdColumn = rowsInfo.getIdColumnData();
        PrimitiveList<Long> columnIdColumn = columnsInfo.getIdColumnData();
        // Ids keep the order of the index lists, so positions and ids stay paired element by
        // element.
        List<Long> rowIds = rowIndexes.stream().map(rowIdColumn::get).collect(Collectors.toList());
        List<Long> columnIds = columnIndexes.stream().map(columnIdColumn::get).collect(Collectors.toList());

        DataCubeMatrixHandler matrixHandler = getMatrixHandler(dataCubeVersion, metaData.chunkSize,
            cloudDataCubeDownloader, dataCubeReference);
        try {
            return createDataCubeWithAnnotations(
                rowIds, columnIds,
                rowIndexes, columnIndexes,
                rowColumnNames, colColumnNames, matricesToRead,
                rowAnnotationFiles, colAnnotationFiles,
                sortingDataFile, metaData, matrixHandler, columnsInfo, rowsInfo, dataCubeVersion, trim);
        } catch (IOException e) {
            // Keeps the IOException's message on the DataCubeException.
            throw new DataCubeException(e.getMessage(), e);
        }
    }

    /**
     * Handles rows and then columns the same way, reading annotations, optionally trimming the
     * grid container and appending the annotation columns; it then creates the cube, reads the
     * matrices and applies attributes, types, sheets, view indexes and version.
     */
    private DataCube createDataCubeWithAnnotations(List<Long> rowIds,
                                                   List<Long> columnIds,
                                                   List<Integer> rowIndexes,
                                                   List<Integer> colIndexes,
                                                   Set<String> rowColumnNames,
                                                   Set<String> colColumnNames,
                                                   Optional<Set<String>> readMatrices,
                                                   DataContainerStorageFiles rowAnnotationsFiles,
                                                   DataContainerStorageFiles columnAnnotationsFiles,
                                                   File sortingDataFile,
                                                   DataCubeMetaDataHandler.MetaData metaData,
                                                   DataCubeMatrixHandler matrixHandler,
                                                   DataContainer sourceColContainer,
                                                   DataContainer sourceRowContainer,
                                                   DataCubeVersion dataCubeVersion,
                                                   boolean trim) throws IOException {

        DataCubeAnnotationHandler rowAnnotationHandler = annotationHandlerForFiles(rowAnnotationsFiles, dataCubeVersion);
        DataCubeAnnotationHandler colAnnotationHandler = annotationHandlerForFiles(columnAnnotationsFiles, dataCubeVersion);

        // Trims only when requested and fewer rows are selected than stored; for example 5 of 100
        // rows trims, while all 100 keeps the full container.
        boolean trimRows = trim && metaData.rowCount > rowIndexes.size();
        DataContainer rowContainer = sourceRowContainer;

        // The trimmed path reads annotations by position; the full path matches the requested ids
        // against the untrimmed id column.
        List<DataColumn> rowAnnotations = trimRows ?
            rowAnnotationHandler.readAnnotationsTrimmed(rowAnnotationsFiles, rowIndexes, rowColumnNames) :
            rowAnnotationHandler.readAnnotations(rowAnnotationsFiles, rowContainer.getIdColumnData(), rowIds, rowColumnNames);

        // The container is trimmed before the annotation columns are appended, and trimByIndices
        // returns a new container that replaces the source.
        if (trimRows) rowContainer = rowContainer.trimByIndices(rowIndexes);
        appendColumns(rowContainer, rowAnnotations);

        // Same rule as for rows, using the stored column count.
        boolean trimColumns = trim && metaData.colCount > colIndexes.size();
        DataContainer colContainer = sourceColContainer;
        List<DataColumn> colAnnotations = trimColumns ?
            colAnnotationHandler.readAnnotationsTrimmed(columnAnnotationsFiles, colIndexes, colColumnNames) :
            colAnnotationHandler.readAnnotations(columnAnnotationsFiles, colContainer.getIdColumnData(), columnIds, colColumnNames);

        if (trimColumns) colContainer = colContainer.trimByIndices(colIndexes);
        appendColumns(colContainer, colAnnotations);

        // The cube starts with only the row and column containers; matrices and attributes are
        // added in setDataCubeParams.
        DataCube dataCube = DataCube.createDataCube(metaData.dataCubeName, rowContainer, colContainer);

        Map<String, Matrix> dataSheets;
        // With trim set, readMatrixDataTrimmed runs even when neither axis was trimmed above.
        if (trim) {
            try {
                dataSheets = matrixHandler.readMatrixDataTrimmed(metaData, rowIndexes, colIndexes, readMatrices);
            } catch (NotImplementedException e) {
                // The fallback reads full matrices against the source containers' id columns,
                // since rowContainer and colContainer may already be trimmed, and then trims each
                // matrix by position.
                Map<String, Matrix> fullDatasheets = matrixHandler.readMatrixData(metaData, sourceRowContainer.getIdColumnData(), sourceColContainer.getIdColumnData(), rowIds, columnIds, readMatrices);
                // LinkedHashMap keeps the sheets in the order fullDatasheets returns them.
                dataSheets = new LinkedHashMap<>();
                for (String sheetName : fullDatasheets.keySet()) {
                    Matrix fullMatrix = fullDatasheets.get(sheetName);
                    Matrix trimmedMatrix = fullMatrix.trim(rowIndexes, colIndexes);
                    dataSheets.put(sheetName, trimmedMatrix);
                }
            }
        } else {
            // Without trim, no container was trimmed, so these are still the source id columns.
            dataSheets = matrixHandler.readMatrixData(metaData, rowContainer.getIdColumnData(), colContainer.getIdColumnData(), rowIds, columnIds, readMatrices);
        }
        setDataCubeParams(dataCube, sortingDataFile, dataCubeVersion, metaData, dataSheets);
        return dataCube;
    }

    /**
     * Changes dataCube in place; the returned reference is the same object and the caller ignores
     * it.
     */
    private DataCube setDataCubeParams(DataCube dataCube, File sortingDataFile, DataCubeVersion dataCubeVersion,
                                       DataCubeMetaDataHandler.MetaData metaData, Map<String, Matrix> dataSheets) throws IOException {
        PersisterHelper.setDataCubeAttributes(metaData.attributes, dataCube);
        dataCube.setRowsDataType(metaData.rowType);
        dataCube.setColumnsDataType(metaData.colType);
        // Sheets are added in the map's iteration order.
        for (String sheetName : dataSheets.keySet()) {
            dataCube.addSheet(sheetName, dataSheets.get(sheetName));
        }

        // Reads the local sorting file, which read() always downloads before this point.
        DataCubeSortingDataHandler.SortingData sortingData = getSortingDataHandler().readSortingData(sortingDataFile);
        dataCube.setViewIndexes(sortingData.viewIndexes);
        dataCube.setDataCubeVersion(dataCubeVersion);
        return dataCube;
    }

    /**
     * Not synchronized; concurrent first calls may each create a handler.
     */
    protected DataCubeSortingDataHandler getSortingDataHandler() {
        if (dataCubeSortingDataHandler == null) {
            dataCubeSortingDataHandler = new DefaultDataCubeSortingDataHandler();
        }
        return dataCubeSortingDataHandler;
    }

    @SuppressWarnings("WeakerAccess")
    protected DataCubeMetaDataHandler getMetaDataHandler(DataCubeVersion dataCubeVersion) {
        return DataCubeVersionService.getDataCubeMetaDataHandler(dataCubeVersion);
    }

    /**
     * Local storage files get the file-based annotation handler; otherwise the cloud handler
     * receives the storage service and the shared downloader.
     */
    private DataCubeAnnotationHandler annotationHandlerForFiles(DataContainerStorageFiles annotationFiles, DataCubeVersion dataCubeVersion) {
        return annotationFiles.isLocal ?
                DataCubeVersionService.getDataCubeAnnotationsHandler(dataCubeVersion) :
                DataCubeVersionService.getCloudDataCubeAnnotationsHandler(dataCubeVersion, cloudStorageService, cloudDataCubeDownloader);
    }
}
