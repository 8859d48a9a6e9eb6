/*
 * Implements every PipelineEventHandler callback as an empty method, so a listener can extend it
 * and override only the events it cares about; any callback not overridden is ignored.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;

public class PipelineEventHandlerAdapter implements PipelineEventHandler {

	@Override
	public void onPipelineRunStarted(PipelineRunner.PipelineRunId runId, PipelineNode root, DataCube dataCube) {

	}

	@Override
	public void onPipelineRunFinished(PipelineRunner.PipelineRunId runId) {

	}

	@Override
	public void onPluginStarting(PipelineRunner.PipelineRunId runId, PipelineNode node, PluginDescription pluginDescription, DataCube dataCube) {

	}

	@Override
	public void onPluginFinished(PipelineRunner.PipelineRunId runId, PipelineNode node, PluginResult result, Throwable error) {

	}
}
