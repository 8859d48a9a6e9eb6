/*
 * Wraps what a plugin returns: a data cube, a file of extra results, or both.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.DataCube;

import java.io.File;

public class PluginResult {

    private final DataCube dataCube;
    private final File extraResults;

    /**
     * The constructors are private, so instances come only from the create factories; the
     * single-argument forms leave the other field null, so callers must check both getters for
     * null.
     */
    private PluginResult(DataCube dataCube) {
        this.dataCube = dataCube;
        this.extraResults = null;
    }

    private PluginResult(File extraResults) {
        this.extraResults = extraResults;
        this.dataCube = null;
    }

    private PluginResult(DataCube dataCube, File extraResults) {
        this.dataCube = dataCube;
        this.extraResults = extraResults;
    }

    public static PluginResult create(DataCube dataCube) {
        return new PluginResult(dataCube);
    }

    public static PluginResult create(File extraResults) {
        return new PluginResult(extraResults);
    }

    /**
     * Either argument may itself be null, since nothing here checks it.
     */
    public static PluginResult create(DataCube dataCube, File extraResults) {
        return new PluginResult(dataCube, extraResults);
    }

    public DataCube getDataCube() {
        return dataCube;
    }

    public File getExtraResults() {
        return extraResults;
    }
}
