/*
 * Common base for protein search results: it binds the input type to ProteinSearchTask and
 * forwards input, duration, price and an optional error message to WorkflowStepOutput, adding no
 * state of its own.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.WorkflowStepOutput;
import com.lanteno.tasks.api.workflow.input.ProteinSearchTask;

public class ProteinSearchTaskResult<INPUT extends ProteinSearchTask> extends WorkflowStepOutput<INPUT> {

    public ProteinSearchTaskResult() {
    }

    public ProteinSearchTaskResult(INPUT input, long duration, long price) {
        super(input, duration, price);
    }

    public ProteinSearchTaskResult(INPUT input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }
}
