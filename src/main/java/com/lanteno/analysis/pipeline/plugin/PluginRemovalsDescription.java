package com.lanteno.analysis.pipeline.plugin;

/**
 * What a plugin removes from a data cube (PluginDescription deletes).
 */
public class PluginRemovalsDescription {
}
