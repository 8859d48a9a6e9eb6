/*
 * Abstract base for results of cross-file search tasks; it narrows the task type to
 * ProteinSearchAcrossFilesTask and forwards constructor arguments to ProteinSearchTaskResult.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.ProteinSearchAcrossFilesTask;

abstract public class ProteinSearchAcrossFilesTaskResult<TASK extends ProteinSearchAcrossFilesTask> extends ProteinSearchTaskResult<TASK> {

    public ProteinSearchAcrossFilesTaskResult() {
    }

    public ProteinSearchAcrossFilesTaskResult(TASK input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
        // Assigns the inherited errorMessage field directly, after the superclass constructor has
        // already received the same value.
        this.errorMessage = errorMessage;
    }

    public ProteinSearchAcrossFilesTaskResult(TASK input, long duration, long price) {
        super(input, duration, price);
    }
}
