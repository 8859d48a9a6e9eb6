package com.lanteno.analysis.pipeline.plugin;

/**
 * A parameter the user sets for a plugin (PluginDescription userParams).
 */
public class UserParamPluginDescription {
}
