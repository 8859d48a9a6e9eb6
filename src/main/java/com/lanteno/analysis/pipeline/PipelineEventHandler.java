/*
 * Callbacks for the life of a pipeline run, keyed by its run id: the start and finish of the run,
 * and the start and finish of each plugin, where the finish call carries the plugin result and any
 * error.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.DataCube;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;

public interface PipelineEventHandler {

	void onPipelineRunStarted(PipelineRunner.PipelineRunId runId, PipelineNode root, DataCube dataCube);

	void onPipelineRunFinished(PipelineRunner.PipelineRunId runId);

	void onPluginStarting(PipelineRunner.PipelineRunId runId, PipelineNode node, PluginDescription pluginDescription, DataCube currentDataCube);

	void onPluginFinished(PipelineRunner.PipelineRunId runId, PipelineNode node, PluginResult result, Throwable error);
}
