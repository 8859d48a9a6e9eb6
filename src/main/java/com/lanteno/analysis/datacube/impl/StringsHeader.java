/*
 * Holds a row count paired with AnnotationPositions; both fields are public, final and set only by
 * the constructor.
 */
package com.lanteno.analysis.datacube.impl;

public class StringsHeader {
    public final int rowsCount;
    public final AnnotationPositions annotationPositions;

    public StringsHeader(int rowsCount, AnnotationPositions annotationPositions) {
        this.rowsCount = rowsCount;
        this.annotationPositions = annotationPositions;
    }
}
