package com.lanteno.analysis.datacube.internal;

/**
 * What the rows (or the columns) of a data cube stand for. Stored by name in the cube's header.
 */
public enum LineDataType {
    /**
     * Stored by name, so renaming a constant stops old headers from reading back.
     */
    Features
}
