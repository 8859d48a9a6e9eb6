/*
 * Result of an AlignFilesTask: a success holds a cloud reference to the alignment file, a failure
 * holds an error message instead, and duration and price go to ProteinSearchTaskResult either way.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.AlignFilesTask;

public class AlignFilesTaskResult extends ProteinSearchTaskResult<AlignFilesTask> {

    public CloudStorageItemReference alignmentFileRef;

    /**
     * Failure form; alignmentFileRef stays null.
     */
    public AlignFilesTaskResult(AlignFilesTask task, long duration, long price, String errorMessage) {
        super(task, duration, price, errorMessage);
    }

    public AlignFilesTaskResult() {
    }

    public AlignFilesTaskResult(AlignFilesTask task, CloudStorageItemReference alignmentFileRef, long duration, long price) {
        super(task, duration, price);
        this.alignmentFileRef = alignmentFileRef;
    }

    @Override
    public String toString() {
        return "AlignFilesTaskResult{" +
                "alignmentFileRef=" + alignmentFileRef +
                "} " + super.toString();
    }
}
