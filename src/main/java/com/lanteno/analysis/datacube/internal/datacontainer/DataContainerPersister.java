/*
 * Contract for saving a DataContainer to a file location and reading one back, where the
 * configuration decides what kind of container is built on read.
 */
package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;

import java.io.File;

public interface DataContainerPersister {

    public void persist(File target, DataContainer dataContainer) ;
    public DataContainer read(File target, DataContainerPersistenceConfiguration configuration);

}
