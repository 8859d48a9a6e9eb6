/*
 * Looks up positions in a flat row-major array with annotationCount entries per row: with 3
 * annotations, row 2, annotation 1 reads index 2*3+1 = 7.
 */
package com.lanteno.analysis.datacube.impl;

public class AnnotationPositions {

    private final long[] allPositions;
    private final int annotationCount;

    public AnnotationPositions(long[] allPositions, int annotationCount) {
        this.allPositions = allPositions;
        this.annotationCount = annotationCount;
    }

    public Long getPosition(int rowIndex, int annotationIndex) {
        return allPositions[rowIndex * annotationCount + annotationIndex];
    }

}
