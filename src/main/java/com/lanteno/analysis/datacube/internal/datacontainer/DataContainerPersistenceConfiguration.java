/*
 * Tells a reader how to create the empty DataContainer that it then fills. It holds a container
 * class and an optional instance provider, and the one-argument constructor leaves the provider
 * null.
 */
package com.lanteno.analysis.datacube.internal.datacontainer;

import com.lanteno.analysis.datacube.DataContainer;

public class DataContainerPersistenceConfiguration {

    /**
     * May be null. When it is set, DefaultDataContainerPersister calls it instead of creating
     * containerClass by reflection.
     */
    private final DataContainerInstanceProvider containerInstanceProvider;

    private final Class<? extends DataContainer> containerClass;

    public DataContainerPersistenceConfiguration(Class<? extends DataContainer> containerClass) {
        this.containerClass = containerClass;
        this.containerInstanceProvider = null;
    }

    public DataContainerPersistenceConfiguration(Class<? extends DataContainer> containerClass, DataContainerInstanceProvider containerInstanceProvider) {
        this.containerClass = containerClass;
        this.containerInstanceProvider = containerInstanceProvider;
    }

    public DataContainerInstanceProvider getContainerInstanceProvider() {
        return containerInstanceProvider;
    }

    public Class<? extends DataContainer> getContainerClass() {
        return containerClass;
    }

}
