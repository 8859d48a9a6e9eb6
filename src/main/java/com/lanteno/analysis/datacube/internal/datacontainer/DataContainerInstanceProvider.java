package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;

/**
 * When specified in configuration - used to create DataContainer
 * instances instead of <code>DataContainer.class.newInstance()</code>
 */
public interface DataContainerInstanceProvider {

    /**
     * Returns a fresh, empty container that the persister then fills.
     */
    DataContainer provide();

}
