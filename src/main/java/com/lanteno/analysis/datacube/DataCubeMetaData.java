/*
 * Carries a data cube's name, row and column counts, row and column line types, chunk size, matrix
 * descriptions and attributes, each set once by the constructor into a public final field.
 */
package com.lanteno.analysis.datacube;

import com.lanteno.analysis.datacube.descriptor.DataCubeAttributes;
import com.lanteno.analysis.datacube.descriptor.MatrixDescription;
import com.lanteno.analysis.datacube.internal.LineDataType;

import java.util.LinkedHashSet;
import java.util.Set;

public class DataCubeMetaData{

    /**
     * The constructor copies the given descriptions into this set rather than keeping the caller's
     * set, and the LinkedHashSet keeps them in the order that set iterates.
     */
    public final LinkedHashSet<MatrixDescription> matrices = new LinkedHashSet<MatrixDescription>();
    public final DataCubeAttributes attributes;
    public final String dataCubeName;
    public final int rowCount;
    public final int colCount;
    public final LineDataType rowType;
    public final LineDataType colType;
    public final int chunkSize;

    public DataCubeMetaData(String dataCubeName, int rowCount, int colCount, LineDataType rowType,
                            LineDataType colType, int chunkSize, Set<MatrixDescription> matrices,
                            DataCubeAttributes attributes) {
        this.dataCubeName = dataCubeName;
        this.rowCount = rowCount;
        this.colCount = colCount;
        this.rowType = rowType;
        this.colType = colType;
        this.chunkSize = chunkSize;
        this.matrices.addAll(matrices);
        this.attributes = attributes;
    }

}
