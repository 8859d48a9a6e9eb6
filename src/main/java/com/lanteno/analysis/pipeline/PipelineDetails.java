package com.lanteno.analysis.pipeline;

/**
 * Details of a pipeline kept with each of its runs.
 */
public class PipelineDetails {
}
