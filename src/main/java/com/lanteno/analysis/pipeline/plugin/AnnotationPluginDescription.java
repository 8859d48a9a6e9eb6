package com.lanteno.analysis.pipeline.plugin;

/**
 * A row or column annotation a plugin reads or writes (PluginDescription columns/rows).
 */
public class AnnotationPluginDescription {
}
