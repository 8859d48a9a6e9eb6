/*
 * Contract for writing a container's data columns into a set of storage files and reading them
 * back as DataColumn objects, where either direction may fail with IOException.
 */
package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;

import java.io.IOException;
import java.util.List;

public interface DataContainerDataHandler {

    public void writeData(DataContainerStorageFiles target, DataContainer dataContainer) throws IOException;
    public List<DataColumn> readData(DataContainerStorageFiles target) throws IOException;

}
