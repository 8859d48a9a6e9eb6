/*
 * Abstract base for per-file search engine results that narrows the task type to
 * ProteinSearchEnginePerFileTask; each constructor passes its arguments unchanged to
 * ProteinSearchTaskResult, with or without an error message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;

abstract public class ProteinSearchEnginePerFileTaskResult<TASK extends ProteinSearchEnginePerFileTask> extends ProteinSearchTaskResult<TASK> {

    public ProteinSearchEnginePerFileTaskResult() {
    }

    public ProteinSearchEnginePerFileTaskResult(TASK input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public ProteinSearchEnginePerFileTaskResult(TASK input, long duration, long price) {
        super(input, duration, price);
    }
}
