/*
 * Stores a DataContainer as a folder of fixed-name binary files and rebuilds it from such a
 * folder. On persist, the container is sorted if needed, its grid goes to grid.bin when it has an
 * ID column, and its data columns go to data.bin plus two string files. On read, a fresh container
 * is created from the configuration, its ID column is filled from grid.bin, and its data columns
 * are set from the data files. An IOException on either path is wrapped in a DataCubeException.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCubeException;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerDataHandler;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerGridHandler;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersistenceConfiguration;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class DefaultDataContainerPersister implements DataContainerPersister {
    private static final Logger LOGGER = Logger.getLogger(DefaultDataContainerPersister.class);

    /**
     * Persist and read build every path from the target folder and these names only, so the names
     * must stay the same for both.
     */
    private static final String DATA_FILENAME = "data.bin";
    private static final String GRID_FILENAME = "grid.bin";
    private static final String STRINGS_HEADER_FILENAME = "stringsHeader.bin";
    private static final String STRINGS_CONTENT_FILENAME = "stringsContent.bin";

    private final DataContainerDataHandler dataHandler;
    private final DataContainerGridHandler gridHandler;

    public DefaultDataContainerPersister() {
        dataHandler = new DefaultDataContainerDataHandler();
        gridHandler = new DefaultDataContainerGridHandler();
    }

    @Override
    public void persist(File target, DataContainer dataContainer) {
        LOGGER.info("Persisting data container");
        DataContainerStorageFiles containerFiles = createContainerStorageFilesItem(target);
        // Sorting runs before anything is written, so the grid and the data are written from the
        // same container. The result may be a different object from the argument.
        dataContainer = handleSorting(dataContainer);
        try {
            // A container without an ID column produces no grid.bin file.
            if (dataContainer.hasIdColumn()) {
                File gridFile = new File(target, GRID_FILENAME);
                gridHandler.writeGrid(gridFile, dataContainer);
            }

            dataHandler.writeData(containerFiles, dataContainer);
        } catch (IOException e) {
            throw new DataCubeException("Error persisting data container", e);
        }

        LOGGER.info("Data container has been persisted");
    }

    /**
     * Returns the argument unchanged unless it has an ID column and is unsorted, in which case the
     * result of sort() is returned. Because the method is protected, subclasses can override this
     * step.
     */
    protected DataContainer handleSorting(DataContainer dataContainer) {
        if (dataContainer.hasIdColumn() && !dataContainer.isSorted()) {
            return dataContainer.sort();
        }
        return dataContainer;
    }

    @Override
    public DataContainer read(File target, DataContainerPersistenceConfiguration configuration) {
        LOGGER.info("Reading data container");
        DataContainerStorageFiles containerFiles = createContainerStorageFilesItem(target);
        // data.bin is required in every case and is checked first. A missing folder or data file
        // therefore fails with IllegalArgumentException before any container is created.
        checkFile(containerFiles.content);
        try {
            DataContainer dataContainer = createDataContainer(configuration);
            // Whether grid.bin is read depends on the container built from the configuration, not
            // on which files exist. If that container has an ID column, the grid file must be
            // present.
            if (dataContainer.hasIdColumn()) {
                File gridFile = new File(target, GRID_FILENAME);
                checkFile(gridFile);

                DataContainer containerWithGrid = gridHandler.readGrid(gridFile);

                // Only the IDs are taken from the container read from the grid. They are appended
                // after whatever the new container already holds in its ID column.
                dataContainer.getIdColumnData().addAll(containerWithGrid.getIdColumnData());
            }

            List<DataColumn> dataColumns = dataHandler.readData(containerFiles);
            dataContainer.setDataColumns(dataColumns);

            return dataContainer;
        } catch (IOException ex) {
            throw new DataCubeException("Error reading data container", ex);
        }
    }

    private void checkFile(File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException("Cannot find file: " + file.getAbsolutePath());
        }
    }

    /**
     * A configured provider takes precedence. Otherwise the container class's no-argument
     * constructor is called by reflection, and any failure becomes a DataCubeException naming the
     * class.
     */
    private DataContainer createDataContainer(DataContainerPersistenceConfiguration configuration) {
            if (configuration.getContainerInstanceProvider() != null) {
                return configuration.getContainerInstanceProvider().provide();
            }
            try {
                return configuration.getContainerClass().newInstance();
            } catch (Exception ex) {
                throw new DataCubeException("Cannot create instance of DataContainer class: " + configuration.getContainerClass());
            }
    }

    /**
     * All three paths sit directly under the target folder, and nothing is created on disk here.
     */
    private static DataContainerStorageFiles createContainerStorageFilesItem(File target) {
        return new DataContainerStorageFiles(
                new File(target, DATA_FILENAME),
                new File(target, STRINGS_HEADER_FILENAME),
                new File(target, STRINGS_CONTENT_FILENAME)
        );
    }
}
