/*
 * Result of a CometToBilbioSpecAcrossFilesTask: success holds a cloud reference to the blib file,
 * failure holds an error message with blibFileRef left null, and duration and price go to
 * ProteinSearchTaskResult either way.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.CometToBilbioSpecAcrossFilesTask;

public class CometToBilbioSpecAcrossFilesTaskResult extends ProteinSearchTaskResult<CometToBilbioSpecAcrossFilesTask> {

    public CloudStorageItemReference blibFileRef;

    public CometToBilbioSpecAcrossFilesTaskResult(CometToBilbioSpecAcrossFilesTask input, CloudStorageItemReference blibFileRef, long duration, long price) {
        super(input, duration, price);
        this.blibFileRef = blibFileRef;
    }

    public CometToBilbioSpecAcrossFilesTaskResult(CometToBilbioSpecAcrossFilesTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    /**
     * Package-private, so only code in this package can build an empty result.
     */
    CometToBilbioSpecAcrossFilesTaskResult() {
    }

    /**
     * Guava's MoreObjects helper prints the class name and blibFileRef, then the parent's full
     * string under the key parent.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("blibFileRef", blibFileRef)
                .add("parent", super.toString())
                .toString();
    }

}
