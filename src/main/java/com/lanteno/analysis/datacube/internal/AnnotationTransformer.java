/*
 * Maps one primitive list of annotation values to another.
 */
package com.lanteno.analysis.datacube.internal;

import org.joda.primitives.list.PrimitiveList;

public interface AnnotationTransformer {

    public PrimitiveList transform(PrimitiveList values);

}
