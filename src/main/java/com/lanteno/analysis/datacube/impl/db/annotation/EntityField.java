/*
 * Runtime-visible field marker: table and column are required; tableAlias is optional, and id and
 * primary default to false.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityField {
    String table();
    String tableAlias() default "";
    String column();
    boolean id() default false;
    boolean primary() default false;
}
