/*
 * Pairs a pipeline node DTO with an error message for a process-analysis step. Both are set in the
 * constructor and afterwards only read through getters; the no-argument constructor leaves both
 * null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.input.ProcessAnalysisTask;

public class ProcessAnalysisTaskResult {
    private ProcessAnalysisTask.PipelineNodeDto pipelineNodeDto;
    private String errorMessage;

    public ProcessAnalysisTaskResult(ProcessAnalysisTask.PipelineNodeDto pipelineNodeDto, String errorMessage) {
        this.pipelineNodeDto = pipelineNodeDto;
        this.errorMessage = errorMessage;
    }

    //for deserialization
    ProcessAnalysisTaskResult() {
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public ProcessAnalysisTask.PipelineNodeDto getPipelineNodeDto() {
        return pipelineNodeDto;
    }

    @Override
    public String toString() {
        // Prints only the error message, so the pipeline node does not appear in the output.
        return MoreObjects.toStringHelper(this)
                .add("errorMessage", errorMessage)
                .toString();
    }
}
