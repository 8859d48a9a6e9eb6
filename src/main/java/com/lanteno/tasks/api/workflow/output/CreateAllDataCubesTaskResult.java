/*
 * Result of a CreateAllDataCubesTask built on CreateDataCubesTaskResult: success carries a
 * DataCubesContainer, failure carries an error message and leaves the container null. Duration and
 * price go to the parent either way.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.CreateAllDataCubesTask;
import com.lanteno.tasks.api.workflow.model.DataCubesContainer;

public class CreateAllDataCubesTaskResult extends CreateDataCubesTaskResult<CreateAllDataCubesTask> {

    public DataCubesContainer dataCubesContainer;

    public CreateAllDataCubesTaskResult(CreateAllDataCubesTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public CreateAllDataCubesTaskResult(CreateAllDataCubesTask input,
                                        DataCubesContainer dataCubesContainer, long duration, long price) {
        super(input, duration, price);
        this.dataCubesContainer = dataCubesContainer;
    }

    public CreateAllDataCubesTaskResult() {
    }

    /**
     * Prints the container, then the parent's string after the closing brace.
     */
    @Override
    public String toString() {


        return "CreateAllDataCubesTaskResult{" +
                "dataCubesContainer=" + dataCubesContainer +
                "} " + super.toString();
    }


}
