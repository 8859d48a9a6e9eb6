/*
 * Contract for writing a container's grid to one file and reading a grid file back as a new
 * DataContainer.
 */
package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;

import java.io.File;
import java.io.IOException;

public interface DataContainerGridHandler {

    public void writeGrid(File target, DataContainer dataContainer) throws IOException;
    public DataContainer readGrid(File target) throws IOException;

}
