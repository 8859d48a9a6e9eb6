/*
 * Creates IdentityBasicDataTable containers, each given an empty ArrayList with initial capacity
 * idsSize. A negative idsSize makes the ArrayList constructor throw IllegalArgumentException.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerFactory;
import com.lanteno.analysis.datacube.internal.impl.IdentityBasicDataTable;

import java.util.ArrayList;

public class IdentityBasicDataContainerFactory implements DataContainerFactory {

    @Override
    public DataContainer create(int idsSize) {
        return new IdentityBasicDataTable(new ArrayList(idsSize));
    }
}
