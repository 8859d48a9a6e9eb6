/*
 * Groups the row and column annotation descriptions, the matrix descriptions and the attributes of
 * one data cube; the constructor stores the given lists as passed, without copying or checking
 * them.
 */
package com.lanteno.analysis.datacube.descriptor;

import java.util.List;

public class DataCubeDescription {

    public final List<AnnotationDescription> rows;
    public final List<AnnotationDescription> columns;
    public final List<MatrixDescription> matrices;
    public final DataCubeAttributes attributes;

    public DataCubeDescription(List<AnnotationDescription> rows, List<AnnotationDescription> columns, List<MatrixDescription> matrices, DataCubeAttributes attributes) {
        this.rows = rows;
        this.columns = columns;
        this.matrices = matrices;
        this.attributes = attributes;
    }

}
