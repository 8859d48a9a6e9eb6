/*
 * Two date kinds a field can declare: DATE or TIMESTAMP.
 */
package com.lanteno.analysis.datacube.impl.db.annotation;

public enum DateFieldType {
    DATE, TIMESTAMP
}
