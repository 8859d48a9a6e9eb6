/*
 * Writes and reads a container's data columns by delegating to a DefaultAnnotationHandler created
 * with each handler instance. Writing passes only the columns from getDataOnlyColumns. Reading
 * returns whatever columns the annotation handler restores from the storage files.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.DataColumn;
import com.lanteno.analysis.datacube.internal.DataContainerStorageFiles;
import com.lanteno.analysis.datacube.internal.DataCubeAnnotationHandler;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerDataHandler;
import com.lanteno.analysis.datacube.internal.impl.DefaultAnnotationHandler;

import java.io.IOException;
import java.util.List;

public class DefaultDataContainerDataHandler implements DataContainerDataHandler {

    private final DataCubeAnnotationHandler dataCubeAnnotationHandler;

    public DefaultDataContainerDataHandler() {
        dataCubeAnnotationHandler = new DefaultAnnotationHandler();
    }

    @Override
    public void writeData(DataContainerStorageFiles target, DataContainer dataContainer) throws IOException {
        List<DataColumn> dataColumns = dataContainer.getDataOnlyColumns();
        // A new DataContainerStorageFiles is built from the content, strings-header and
        // strings-content files of target. The annotation handler therefore gets its own object
        // that points at the same three files.
        dataCubeAnnotationHandler.writeAnnotations(new DataContainerStorageFiles(
                                target.content,
                                target.stringsHeader,
                                target.stringsContent),
                        dataColumns
                );
    }

    @Override
    public List<DataColumn> readData(DataContainerStorageFiles target) throws IOException {
        return dataCubeAnnotationHandler.readAnnotations(target);
    }
}
