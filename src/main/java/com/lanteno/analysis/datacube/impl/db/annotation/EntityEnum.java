/*
 * Runtime-visible marker for enum fields carrying one flag, ordinal, which is true when not set.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityEnum {
    boolean ordinal() default true;
}
