/*
 * Runtime-visible field marker mapping the field to a column name, which must always be given.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddableEntityField {
    String column();
}
