/*
 * Runtime-visible field marker for dates; type picks DATE or TIMESTAMP and is DATE when omitted.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityDateField {
    DateFieldType type() default DateFieldType.DATE;
}
