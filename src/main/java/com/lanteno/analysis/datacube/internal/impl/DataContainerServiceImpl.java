/*
 * Creates data container persisters: createPersister returns a new DefaultDataContainerPersister
 * and createZipPersister a new ZipDataContainerPersister, with no instance reused between calls.
 */
package com.lanteno.analysis.datacube.internal.impl;

import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerPersister;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.DefaultDataContainerPersister;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.ZipDataContainerPersister;

public class DataContainerServiceImpl implements DataContainerService {

    @Override
    public DataContainerPersister createPersister() {
        return new DefaultDataContainerPersister();
    }

    @Override
    public DataContainerPersister createZipPersister() {
        return new ZipDataContainerPersister();
    }
}
