/*
 * Pairs an annotation name with an optional transformer for its values.
 */
package com.lanteno.analysis.datacube.internal;

public class AnnotationWrapper {
    private final String annotationName;
    private AnnotationTransformer transformer;

    /**
     * The transformer stays null with this constructor.
     */
    public AnnotationWrapper(String annotationName) {
        this.annotationName = annotationName;
    }

    public AnnotationWrapper(String annotationName, AnnotationTransformer transformer) {
        this.annotationName = annotationName;
        this.transformer = transformer;
    }

    public String getAnnotationName() {
        return annotationName;
    }

    public AnnotationTransformer getTransformer() {
        return transformer;
    }
}
