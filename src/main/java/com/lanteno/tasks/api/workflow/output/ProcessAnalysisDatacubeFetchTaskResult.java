/*
 * Wraps a DataCubeInfo typed by the container parameter T. The value is set only through the
 * constructor and read through the getter; the no-argument constructor leaves it null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.common.utils.visualize.DataCubeInfo;

/**
 * @param <T> container type for datacube data
 */
public class ProcessAnalysisDatacubeFetchTaskResult<T> {

    private DataCubeInfo<T> dataCubeInfo;

    public ProcessAnalysisDatacubeFetchTaskResult() {
    }

    public ProcessAnalysisDatacubeFetchTaskResult(DataCubeInfo dataCubeInfo) {
        this.dataCubeInfo = dataCubeInfo;
    }

    public DataCubeInfo<T> getDataCubeInfo() {
        return dataCubeInfo;
    }
}
