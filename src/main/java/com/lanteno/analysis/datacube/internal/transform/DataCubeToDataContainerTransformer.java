/*
 * Declares the single operation that turns a DataCube into a DataContainer. The configuration's
 * column type parameter must match the cube's column type, so its customizer applies to that
 * cube's columns.
 */
package com.lanteno.analysis.datacube.internal.transform;

import com.lanteno.analysis.datacube.DataContainer;
import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.datacube.internal.AnnotationEntity;

/**
 * Transfers {@link com.lanteno.analysis.datacube.DataCube DataCube} into annotated data container.
 *
 */
public interface DataCubeToDataContainerTransformer {

    public <RowType extends AnnotationEntity, ColType extends AnnotationEntity>
        DataContainer transform(DataCube<RowType, ColType> dataCube, DataCubeTransformConfiguration<ColType> configuration);
}
