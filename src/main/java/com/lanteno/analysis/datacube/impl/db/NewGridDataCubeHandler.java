/*
 * Grid data cube handler whose annotation containers are built by an IdentityDataContainerFactory
 * bound to the entity class passed to the constructor.
 */
package com.lanteno.analysis.datacube.impl.db;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;
import com.lanteno.analysis.datacube.internal.datacontainer.DataContainerFactory;
import com.lanteno.analysis.datacube.internal.datacontainer.impl.IdentityDataContainerFactory;
import com.lanteno.analysis.datacube.internal.impl.SingleGridDataCubeHandler;

/**
 * DataCube handler which creates annotation containers through an {@link IdentityDataContainerFactory} for the given entity class
 */
public class NewGridDataCubeHandler extends SingleGridDataCubeHandler{
    private DataContainerFactory dataContainerFactory;


    public NewGridDataCubeHandler(Class<? extends AnnotationEntity> entityClass) {
        super();
        dataContainerFactory = new IdentityDataContainerFactory(entityClass);
    }

    @Override
    protected DataContainer createContainer(long[] ids) {
        // The factory is created once in the constructor and reused for every container, so all
        // containers from this handler share one entity class.
        return dataContainerFactory.create(ids);
    }
}
