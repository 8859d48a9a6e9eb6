/*
 * Result of a ByonicProteinSearchAcrossFilesTask, built on ProteinSearchAcrossFilesTaskResult. The
 * success constructor records a cloud reference to the blib file; the failure constructor records
 * only the error message and leaves blibFileRef null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ByonicProteinSearchAcrossFilesTask;

public class ByonicProteinSearchAcrossFilesTaskResult extends ProteinSearchAcrossFilesTaskResult<ByonicProteinSearchAcrossFilesTask> {

    public CloudStorageItemReference blibFileRef;

    @SuppressWarnings("unused")
    public ByonicProteinSearchAcrossFilesTaskResult() {
    }

    /**
     * The message is the second argument here but the last one in the super call, so callers must
     * follow this signature rather than the parent's.
     */
    public ByonicProteinSearchAcrossFilesTaskResult(ByonicProteinSearchAcrossFilesTask input, String errorMessage, long duration, long price) {
        super(input, duration, price, errorMessage);
    }

    public ByonicProteinSearchAcrossFilesTaskResult(ByonicProteinSearchAcrossFilesTask input, long duration, long price,
                                                    CloudStorageItemReference blibFileRef) {

        super(input, duration, price);
        this.blibFileRef = blibFileRef;
    }

    @Override
    public String toString() {

        return "ByonicProteinSearchAcrossFilesTaskResult{" +
                "blibFileRef=" + blibFileRef +
                "} " + super.toString();
    }
}
