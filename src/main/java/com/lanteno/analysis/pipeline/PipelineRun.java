/*
 * Holds one execution of a pipeline: the pipeline node, its details, the data cube references it
 * reads from and writes to, and an optional parent run, so runs can be linked into a chain from
 * child to parent. Each instance draws its id once at construction, and every other field can be
 * replaced through setters. The five-argument constructor delegates to the four-argument one and
 * then sets the parent, so a run built with four arguments has a null parent until setParent is
 * called.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.api.DataCubeReference;

import java.util.UUID;

public class PipelineRun {

    /**
     * The id is the high 64 bits of a fresh random UUID, fixed for the life of the object; nothing
     * here checks it against the ids of other runs.
     */
    private final long id = UUID.randomUUID().getMostSignificantBits();

    /**
     * Null for a run created with the four-argument constructor.
     */
    private PipelineRun parent;
    private PipelineNode pipeline;
    private PipelineDetails pipelineDetails;

    private DataCubeReference inputDCReference;
    private DataCubeReference outputDCReference;

    public PipelineRun(PipelineNode pipeline,
                       PipelineDetails pipelineDetails,
                       DataCubeReference inputDCReference,
                       DataCubeReference outputDCReference) {
        this.pipeline = pipeline;
        this.pipelineDetails = pipelineDetails;
        this.inputDCReference = inputDCReference;
        this.outputDCReference = outputDCReference;
    }

    public PipelineRun(PipelineRun parent,
                       PipelineNode pipeline,
                       PipelineDetails pipelineDetails,
                       DataCubeReference inputDCReference,
                       DataCubeReference outputDCReference) {
        // Delegating keeps the four shared assignments in one place; the parent is assigned only
        // after they are done.
        this(pipeline, pipelineDetails, inputDCReference, outputDCReference);
        this.parent = parent;
    }

    public long getId() {
        return id;
    }

    public PipelineRun getParent() {
        return parent;
    }

    public void setParent(PipelineRun parent) {
        this.parent = parent;
    }

    public PipelineNode getPipeline() {
        return pipeline;
    }

    public void setPipeline(PipelineNode pipeline) {
        this.pipeline = pipeline;
    }

    public PipelineDetails getPipelineDetails() {
        return pipelineDetails;
    }

    public void setPipelineDetails(PipelineDetails pipelineDetails) {
        this.pipelineDetails = pipelineDetails;
    }

    public DataCubeReference getInputDCReference() {
        return inputDCReference;
    }

    public void setInputDCReference(DataCubeReference inputDCReference) {
        this.inputDCReference = inputDCReference;
    }

    public DataCubeReference getOutputDCReference() {
        return outputDCReference;
    }

    public void setOutputDCReference(DataCubeReference outputDCReference) {
        this.outputDCReference = outputDCReference;
    }
}
