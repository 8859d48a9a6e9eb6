/*
 * Factory contract for the two kinds of data container persister, default and zip.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;

public interface DataContainerService {
    DataContainerPersister createPersister();
    DataContainerPersister createZipPersister();
}
