/*
 * Defines the three direction values IN, OUT and IN_OUT.
 */
package com.lanteno.analysis.pipeline.plugin;

public enum PluginDescriptionDirection {
    IN, OUT, IN_OUT;
}
