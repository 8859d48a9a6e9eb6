/*
 * Creates a new IdentityDataContainer, typed by the entity class given at construction, whatever
 * idsSize is passed. Every call returns a fresh container, which the default create(long[]) then
 * fills with IDs.
 */
package com.lanteno.analysis.datacube.internal.datacontainer.impl;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.impl.db.IdentityDataContainer;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerFactory;

public class IdentityDataContainerFactory implements DataContainerFactory {

    private final Class<? extends AnnotationEntity> entityClass;

    public IdentityDataContainerFactory(Class<? extends AnnotationEntity> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public DataContainer create(int idsSize) {
        return createTypedDataContainer(entityClass);
    }

    /**
     * clazz only binds T, so the returned container is typed to the entity class, and no instance
     * of clazz is created.
     */
    private <T extends AnnotationEntity> DataContainer<T> createTypedDataContainer(Class<T> clazz) {
        return new IdentityDataContainer<T>();
    }
}
