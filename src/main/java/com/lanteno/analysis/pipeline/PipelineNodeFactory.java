/*
 * Creates detached pipeline nodes with no parent: an execution node for a plugin and its
 * parameters, or an extension node for a set of tags.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.pipeline.plugin.PluginDescription;

import java.util.Set;

public class PipelineNodeFactory {


	public static PipelineExecutionNode create(PluginDescription plugin, PluginParams params) {
		return PipelineExecutionNode.create(null, plugin, params);
	}

	public static PipelineNode create(Set<String> tags) {
		return PipelineExtensionNode.create(null, tags);
	}
}
