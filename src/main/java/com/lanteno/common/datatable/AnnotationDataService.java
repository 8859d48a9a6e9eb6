/*
 * Contract for a step that takes a data cube and returns a prepared cube.
 */
package com.lanteno.common.datatable;

import com.lanteno.analysis.datacube.DataCube;

public interface AnnotationDataService {
    DataCube prepareAnnotationData(DataCube dataCube);
}
