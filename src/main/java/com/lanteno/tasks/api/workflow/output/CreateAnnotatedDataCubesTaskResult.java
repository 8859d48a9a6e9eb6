/*
 * Result of a CreateAnnotatedDataCubesTask, shaped like the all-cubes result: the success
 * constructor stores a DataCubesContainer, while the failure constructor passes the error message
 * upward and leaves the container null. Both forms hand duration and price to
 * CreateDataCubesTaskResult.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.CreateAnnotatedDataCubesTask;
import com.lanteno.tasks.api.workflow.model.DataCubesContainer;

public class CreateAnnotatedDataCubesTaskResult extends CreateDataCubesTaskResult<CreateAnnotatedDataCubesTask> {

    public DataCubesContainer dataCubesContainer;

    public CreateAnnotatedDataCubesTaskResult(CreateAnnotatedDataCubesTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public CreateAnnotatedDataCubesTaskResult(CreateAnnotatedDataCubesTask input,
                                              DataCubesContainer dataCubesContainer, long duration, long price) {
        super(input, duration, price);
        this.dataCubesContainer = dataCubesContainer;
    }

    /**
     * Leaves the container null, the same as the failure form.
     */
    public CreateAnnotatedDataCubesTaskResult() {
    }

    @Override
    public String toString() {

        return "CreateAnnotatedDataCubesTaskResult{" +
                "dataCubesContainer=" + dataCubesContainer +
                "} " + super.toString();
    }
}
