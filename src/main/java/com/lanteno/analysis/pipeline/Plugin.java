/*
 * Contract for an identified plugin that processes a data cube with parameters.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.DataCube;

public interface Plugin {
    String getId();

    PluginResult execute(DataCube dataCube, PluginParams params);
}
