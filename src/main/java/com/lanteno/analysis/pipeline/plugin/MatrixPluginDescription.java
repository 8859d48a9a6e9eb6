package com.lanteno.analysis.pipeline.plugin;

/**
 * A data cube matrix a plugin reads or writes (PluginDescription matrices).
 */
public class MatrixPluginDescription {
}
