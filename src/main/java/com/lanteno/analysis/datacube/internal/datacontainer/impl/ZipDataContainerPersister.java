/*
 * Stores a container as a single ZIP file around the folder format of
 * DefaultDataContainerPersister. Persist writes that folder into a fresh temp directory and zips
 * it into the target. Read unzips the archive into a temp directory and reads the container from
 * there. Each call uses its own temp directory and then tries to delete it, logging only a warning
 * if deletion fails. The inner persister comes from createPersister, which subclasses can
 * override.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.google.common.io.Files;
import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersistenceConfiguration;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;
import com.lanteno.common.io.ZipUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class ZipDataContainerPersister implements DataContainerPersister {
    private static final Logger LOGGER = Logger.getLogger(ZipDataContainerPersister.class);

    private static final String CANT_CREATE_TEMP_FOLDER_ERROR_MSG = "Cannot create temp folder at: ";

    private static final String CANT_DELETE_TEMP_FOLDER_ERROR_MSG = "Cannot delete temp folder at: ";

    @Override
    public void persist(File zipFile, DataContainer dataContainer) {
        // Guava creates a new empty directory here. The exists check turns a missing directory
        // into a DataCubeException that names its path.
        File tempFolder = Files.createTempDir();

        if (!tempFolder.exists()) {
            throw new DataCubeException(CANT_CREATE_TEMP_FOLDER_ERROR_MSG + tempFolder.getAbsolutePath());
        }

        final DataContainerPersister persister = createPersister();
        // A DataCubeException from the inner persister propagates unchanged, before any zipping
        // starts.
        persister.persist(tempFolder, dataContainer);

        try {
            // a bare file name has no parent folder to create
            if(zipFile.getParentFile() != null && !zipFile.getParentFile().exists()){
                // If mkdirs reports failure, an IllegalArgumentException naming the target is
                // thrown before zipping is attempted.
                boolean result = zipFile.getParentFile().mkdirs();
                if(!result){
                    throw new IllegalArgumentException("Cannot create parent folders for target file specified: " + zipFile.getAbsolutePath());
                }
            }
            ZipUtil.zipDirectory(tempFolder, zipFile);
        } catch (IOException e) {
            throw new DataCubeException("Error zipping data cube into ZIP file at: " + zipFile.getAbsolutePath(), e);
        }

        try {
            // The temp folder is deleted only after zipping has succeeded. A failure here is only
            // logged, so the archive that was already written still stands as the result.
            FileUtils.deleteDirectory(tempFolder);
        } catch (IOException e) {
            LOGGER.warn(CANT_DELETE_TEMP_FOLDER_ERROR_MSG + tempFolder.getAbsolutePath(), e);
        }

    }

    @Override
    public DataContainer read(File zipFile, DataContainerPersistenceConfiguration configuration) {
        File tempFolder = Files.createTempDir();

        if (!tempFolder.exists()) {
            throw new DataCubeException(CANT_CREATE_TEMP_FOLDER_ERROR_MSG + tempFolder.getAbsolutePath());
        }

        LOGGER.debug("Unzipping data container from archive at: " + zipFile.getAbsolutePath() + ". Using temp folder: " + tempFolder.getAbsolutePath());

        try {
            LOGGER.debug("Unpacking data container from " + zipFile.getAbsolutePath() + " into temp folder: " + tempFolder.getAbsolutePath());
            // The whole archive is extracted first, so the inner persister finds its fixed-name
            // files directly under the temp folder.
            ZipUtil.unzipDirectory(zipFile.getAbsolutePath(), tempFolder.getAbsolutePath());

            final DataContainerPersister persister = createPersister();
            return persister.read(tempFolder, configuration);
        } catch (IOException e) {
            throw new DataCubeException(e);
        } finally {
            try {
                // This runs in the finally block, so the temp folder is removed after a successful
                // read and also after an unzip or read failure. The returned container is already
                // built before this cleanup runs.
                FileUtils.deleteDirectory(tempFolder);
            } catch (IOException e) {
                LOGGER.warn(CANT_DELETE_TEMP_FOLDER_ERROR_MSG + tempFolder.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Returns a new DefaultDataContainerPersister on every call. Overriding it changes the folder
     * format used inside the archive.
     */
    protected DataContainerPersister createPersister() {
        return new DefaultDataContainerPersister();
    }

}
