/*
 * Runtime-visible field marker naming an embedded entity's table, its id column and its primary id
 * column, all required.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EmbeddableEntity {
    String table();
    String idColumn();
    String primaryIdColumn();
}
