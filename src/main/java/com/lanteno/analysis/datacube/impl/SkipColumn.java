/*
 * Declares a single check, skip, that takes a column name and returns a boolean.
 */
package com.lanteno.analysis.datacube.impl;

public interface SkipColumn {

    boolean skip(String columnName);

}
