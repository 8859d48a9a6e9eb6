/*
 * Stores a whole data cube as one ZIP archive by staging it in a temporary folder. persist has a
 * folder-based persister write the cube into that folder and then zips the folder into the target
 * file. Every read-style call unzips the archive into a fresh temporary folder, runs the same call
 * on a folder-based persister over it, and deletes the folder afterwards. No unpacked copy is kept
 * between calls, so each read pays for a full unzip. The folder-based persister comes from
 * createDataCubePersister, which subclasses can override, and zipFile is the only state the
 * methods share.
 */
package com.lanteno.analysis.datacube.impl;

import com.google.common.base.Optional;
import com.google.common.io.Files;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.DataCubeMetaData;
import com.lanteno.analysis.datacube.api.DataContainerQuery;
import com.lanteno.analysis.datacube.api.DataCubePersister;
import com.lanteno.analysis.datacube.api.DataCubeQuery;
import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.datacube.descriptor.DataCubeDescription;
import com.lanteno.analysis.datacube.internal.matrix.Matrix;
import com.lanteno.analysis.storage.FileReference;
import com.lanteno.common.io.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.log4j.Logger;

/**
 * A persister that operates on a base {@link LocalDataCubePersister} and performs zip/unzip operations to load the data cube from and store the data cube to a single ZIP file.
 */
public class ZipDataCubePersister implements DataCubePersister {

	private static final Logger LOGGER = Logger.getLogger(ZipDataCubePersister.class);

    private static final String CANNOT_CREATE_TEMP_FOLDER_ERROR_MSG = "Cannot create temp folder at: ";
    private static final String CANNOT_DELETE_TEMP_FOLDER_ERROR_MSG = "Cannot delete temp folder at: ";

    /**
     * Archive path that persist writes and every read call unpacks; removeDataCube deletes it.
     */
    private final File zipFile;

    /**
     * The constructor does no checks, so a null or missing file only fails later, when the archive
     * is zipped, unzipped or deleted.
     */
    protected ZipDataCubePersister(File zipFile) {
        this.zipFile = zipFile;
    }

    /**
     * Creates a new ZipDataCubePersister instance.
     * @param zipFile
     * 			The file in which to store or from which to load the data cube.
     * @return A new ZipDataCubePersister instance.
     */
    public static ZipDataCubePersister create(final File zipFile) {
        return new ZipDataCubePersister(zipFile);
    }

    @Override
    public DataCubeReference persist(DataCube dataCube) {
        // Staging folder: the folder-based persister writes the cube's files here before they are
        // packed, so the archive holds whatever layout that persister produces.
        File tempFolder = Files.createTempDir();
        if (!tempFolder.exists()) {
            throw new DataCubeException(CANNOT_CREATE_TEMP_FOLDER_ERROR_MSG+tempFolder.getAbsolutePath());
        }
        DataCubePersister persister = createDataCubePersister(tempFolder);
        // The reference this returns points at the temporary folder and is discarded; the caller
        // gets a reference to the ZIP file instead.
        persister.persist(dataCube);

        try {
            LOGGER.debug("Zipping data cube from "+tempFolder.getAbsolutePath()+" into ZIP file: "+zipFile.getAbsolutePath());
            // A zip failure is logged and rethrown as DataCubeException, so the caller gets no
            // reference to an archive whose zipping failed.
            ZipUtil.zipDirectory(tempFolder, zipFile);
            LOGGER.debug("Zipping complete.");
        } catch (IOException e) {
            LOGGER.error("Error zipping data cube into ZIP file at: "+zipFile.getAbsolutePath(), e);
            throw new DataCubeException(e);
        }

        try{
            // A cleanup failure is only logged at warn level, because the archive is already
            // written and the reference can still be returned.
            FileUtils.deleteDirectory(tempFolder);
        } catch (IOException e) {
            LOGGER.warn(CANNOT_DELETE_TEMP_FOLDER_ERROR_MSG+tempFolder.getAbsolutePath(), e);
        }
        // The reference records a local file of ZIP type by absolute path, so it does not depend
        // on the working directory.
        return DataCubeReference.create(FileReference.StorageType.LOCAL, DataCubeReference.ReferenceType.ZIP, zipFile.getAbsolutePath());
    }

    @Override
    public DataCube read(final DataCubeQuery query, final boolean trim) {
        // Each read variant wraps the matching call of the folder-based persister in a
        // DataCubeReadOperation and leaves unzipping and cleanup to readFromArchive; the query and
        // trim flag are captured by the anonymous class.
        return readFromArchive(new DataCubeReadOperation<DataCube>() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(query, trim);}
        });
    }

    @Override
    public DataCube readWithOverhead(DataCubeQuery query, boolean trim) {
        throw new NotImplementedException("readWithOverhead method not implemented.");
    }

    @Override
    public DataCube read(final DataContainerQuery rowAnnotationQuery, final DataContainerQuery columnAnnotationQuery, final boolean trim) {
        return readFromArchive(new DataCubeReadOperation<DataCube>() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.read(rowAnnotationQuery, columnAnnotationQuery, trim);}
        });
    }

    @Override
    public DataContainer readDataContainer(final SortedSet<Long> ids, final DataContainerType type) {
        return readFromArchive(new DataCubeReadOperation<DataContainer>() {
            @Override
            public DataContainer read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readDataContainer(ids, type);}
        });
    }

    @Override
    public DataContainer readDataContainer(final DataContainerQuery query, final DataContainerType type) {
        return readFromArchive(new DataCubeReadOperation<DataContainer>() {
            @Override
            public DataContainer read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readDataContainer(query, type);}
        });
    }

    @Override
    public DataCube appendWithMoreContent(final DataCube originalCube, final DataCubeQuery query) {
        // This call also runs inside readFromArchive, so anything the folder persister writes into
        // the unpacked folder is deleted with it and does not reach the ZIP file.
        return readFromArchive(new DataCubeReadOperation<DataCube>() {
            @Override
            public DataCube read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.appendWithMoreContent(originalCube, query);}
        });
    }

    @Override
    public LinkedHashSet<Integer> readDataCubeViewIndexes() {
        return readFromArchive(new DataCubeReadOperation<LinkedHashSet<Integer>>() {
            @Override
            public LinkedHashSet<Integer> read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readDataCubeViewIndexes();}
        });
    }

    @Override
    public DataCubeDescription readDataCubeDescription(final boolean fetchRowsDescription, final boolean fetchColumnsDescription, final boolean fetchMatrixDescription,
                                                       final boolean fetchAttributes) {
        return readFromArchive(new DataCubeReadOperation<DataCubeDescription>() {
            @Override
            public DataCubeDescription read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readDataCubeDescription(fetchRowsDescription, fetchColumnsDescription, fetchMatrixDescription, fetchAttributes);
            }
        });
    }

    @Override
    public DataCubeMetaData readDataCubeMetaData() {
        return readFromArchive(new DataCubeReadOperation<DataCubeMetaData>() {
            @Override
            public DataCubeMetaData read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readDataCubeMetaData();
            }
        });
    }

    @Override
    public Map<String, Matrix> readMatrices(final Optional<Set<String>> matricesToRead) {
        return readFromArchive(new DataCubeReadOperation<Map<String, Matrix>>() {
            @Override
            public Map<String, Matrix> read(File folder) {
                DataCubePersister persister = createDataCubePersister(folder);
                return persister.readMatrices(matricesToRead);
            }
        });
    }

    @Override
    public void removeDataCube() {
        // File.delete returns false instead of throwing, so any failure, including a missing
        // archive, is turned into a logged DataCubeException here.
        if (!zipFile.delete()){
            String message = "Can't remove datacube from " + zipFile.getAbsolutePath();
            LOGGER.error(message);
            throw new DataCubeException(message);
        }
    }

    /**
     * Unpacks the whole archive into a new temporary folder, passes that folder to the operation
     * and returns its result. An IOException from unzipping is rethrown as DataCubeException, and
     * unchecked exceptions from the operation pass through unchanged; in both cases the finally
     * block still removes the folder.
     */
    private <T> T readFromArchive(DataCubeReadOperation<T> operation){
        File tempFolder = Files.createTempDir();
        if (!tempFolder.exists()) {
            throw new DataCubeException(CANNOT_CREATE_TEMP_FOLDER_ERROR_MSG+tempFolder.getAbsolutePath());
        }
        LOGGER.debug("Unzipping the data cube from archive at: "+zipFile.getAbsolutePath()+". Using temp folder: "+tempFolder.getAbsolutePath());
        T result;
        try {
            LOGGER.debug("Unpacking data cube data from "+zipFile.getAbsolutePath()+" into temp folder: "+tempFolder.getAbsolutePath());
            ZipUtil.unzipDirectory(zipFile.getAbsolutePath(), tempFolder.getAbsolutePath());
            result = operation.read(tempFolder);
        } catch (IOException e) {
            throw new DataCubeException(e);
        } finally{
            try{
                // A failed cleanup is logged only at debug level and does not replace the result
                // or any exception already being thrown.
                FileUtils.deleteDirectory(tempFolder);
            } catch (IOException e) {
                LOGGER.debug(CANNOT_DELETE_TEMP_FOLDER_ERROR_MSG+tempFolder.getAbsolutePath(), e);
            }
        }
        return result;
    }

    /**
     * Hook for supplying a different folder-based persister; persist and every read call go
     * through it, so the writer and the reader stay the same kind.
     */
    protected DataCubePersister createDataCubePersister(File folder) {
        return LocalDataCubePersister.create(folder);
    }

    /**
     * Callback that receives the unpacked folder; it has to finish all work with the folder before
     * it returns, because the folder is deleted right afterwards.
     */
    private interface DataCubeReadOperation<T>{
        T read(File folder);
    }

}
