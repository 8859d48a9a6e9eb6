/*
 * Holds the result of merging data cubes across files, with the merged cube kept as a plain string
 * reference instead of a storage reference object. The error constructor leaves that string null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.input.RMergeDataCubesAcrossFilesTask;

public class RMergeDataCubesAcrossFilesTaskResult extends ProteinSearchTaskResult<RMergeDataCubesAcrossFilesTask> {

    public String mergedDataCubeRef;

    //for deserialization
    RMergeDataCubesAcrossFilesTaskResult() {
    }

    /**
     * Error constructor: the message comes before duration and price here, but it is passed last
     * to the superclass.
     */
    public RMergeDataCubesAcrossFilesTaskResult(RMergeDataCubesAcrossFilesTask input, String errorMessage, long duration, long price) {
        super(input, duration, price, errorMessage);
    }

    public RMergeDataCubesAcrossFilesTaskResult(RMergeDataCubesAcrossFilesTask input, long duration, long price, String mergedDataCubeRef) {
        super(input, duration, price);
        this.mergedDataCubeRef = mergedDataCubeRef;
    }

    @Override
    public String toString() {
        // Uses the superclass's fully qualified class name as the label for the inherited text.
        return MoreObjects.toStringHelper(this)
                .add("mergedDataCubeRef", mergedDataCubeRef)
                .add(ProteinSearchTaskResult.class.getName(), super.toString())
                .toString();
    }
}
