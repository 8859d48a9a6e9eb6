/*
 * Delegates grid I/O to a SingleGridDataCubeHandler. Writing requires the container to have an ID
 * column, and reading returns whatever container the grid file yields.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataCubeGridHandler;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerGridHandler;
import com.lanteno.analysis.datacube.internal.impl.SingleGridDataCubeHandler;

import java.io.File;
import java.io.IOException;

public class DefaultDataContainerGridHandler implements DataContainerGridHandler {

    private final DataCubeGridHandler gridHandler;

    public DefaultDataContainerGridHandler() {
        this.gridHandler = new SingleGridDataCubeHandler();
    }

    @Override
    public void writeGrid(File target, DataContainer dataContainer) throws IOException {
        // This check runs before the delegate is called, so a container without IDs fails with
        // IllegalStateException before the grid handler touches the target file.
        if (!dataContainer.hasIdColumn()) {
            throw new IllegalStateException("Data container doesn't have ID column");
        }

        gridHandler.writeGrid(target, dataContainer);
    }

    @Override
    public DataContainer readGrid(File target) throws IOException {
        return gridHandler.readGrid(target);
    }
}
