/*
 * Abstract base for data-cube task results that narrows the task type to CreateDataCubesTask and
 * forwards each constructor to ProteinSearchTaskResult, with or without an error message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.CreateDataCubesTask;

public abstract class CreateDataCubesTaskResult<TASK extends CreateDataCubesTask> extends ProteinSearchTaskResult<TASK> {

    public CreateDataCubesTaskResult() {
    }

    public CreateDataCubesTaskResult(TASK input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public CreateDataCubesTaskResult(TASK input, long duration, long price) {
        super(input, duration, price);
    }

}
