package com.lanteno.analysis.datacube.internal;

import com.lanteno.analysis.datacube.DataContainer;

import java.io.File;
import java.io.IOException;

/**
 * Writes and reads the IDs of a data cube's rows or columns.
 */
public interface DataCubeGridHandler {

    /**
     * Only the ID column is written; readGrid gives back nothing else.
     */
    void writeGrid(File gridFile, DataContainer itemsInfo) throws IOException;

    /**
     * @return a container holding only the stored IDs.
     */
    DataContainer readGrid(File gridFile) throws IOException;
}
