/*
 * Exposes an entity's primary id as a long.
 */
package com.lanteno.analysis.datacube.internal;

public interface AnnotationEntity {

    public long getPrimaryId();
}
