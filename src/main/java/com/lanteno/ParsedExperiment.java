package com.lanteno;

/**
 * An experiment as parsed from its source files.
 */
public class ParsedExperiment {

    /**
     * Public and mutable; readers must allow for null.
     */
    public String name;
}
