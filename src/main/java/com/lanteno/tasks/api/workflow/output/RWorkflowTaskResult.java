/*
 * Holds the result of an R workflow step as one storage reference to a data cube; the error
 * constructor and the no-argument constructor leave it null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.RWorkflowTask;

public class RWorkflowTaskResult extends ProteinSearchTaskResult<RWorkflowTask> {

    public CloudStorageItemReference datacubeRef;

    public RWorkflowTaskResult() {
    }

    /**
     * Takes the message before duration and price, like the merge result, and moves it last in the
     * superclass call.
     */
    public RWorkflowTaskResult(RWorkflowTask input, String errorMessage, long duration, long price) {
        super(input, duration, price, errorMessage);
    }

    public RWorkflowTaskResult(RWorkflowTask input, long duration, long price, CloudStorageItemReference datacubeRef) {
        super(input, duration, price);
        this.datacubeRef = datacubeRef;
    }

    @Override
    public String toString() {
        // Prints only the data cube reference and leaves inherited state out.
        return MoreObjects.toStringHelper(this)
                .add("datacubeRef", datacubeRef)
                .toString();
    }
}
