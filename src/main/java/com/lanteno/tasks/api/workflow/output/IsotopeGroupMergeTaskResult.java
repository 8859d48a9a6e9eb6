/*
 * Records what an isotope-group merge task produced: one cloud storage reference for feature data
 * and one for isotope groups. The task, duration and price are kept by the superclass. One
 * constructor fills both references; another passes a message up and leaves them null.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.IsotopeGroupMergeTask;

public class IsotopeGroupMergeTaskResult extends ProteinSearchTaskResult<IsotopeGroupMergeTask> {
    public CloudStorageItemReference featureDCReference;
    public CloudStorageItemReference isotopeGroupDCReference;

    /**
     * Message form, in which both reference fields stay null.
     */
    public IsotopeGroupMergeTaskResult(IsotopeGroupMergeTask mergeTask, long duration, long price, String message) {
        super(mergeTask, duration, price, message);
    }

    /**
     * Both references share one type, so swapping the two arguments would compile without error
     * and store them in the wrong fields.
     */
    public IsotopeGroupMergeTaskResult(IsotopeGroupMergeTask mergeTask, CloudStorageItemReference featureDCReference, CloudStorageItemReference isotopeGroupDCReference,
                                       long duration, long price) {
        super(mergeTask, duration, price);
        this.featureDCReference = featureDCReference;
        this.isotopeGroupDCReference = isotopeGroupDCReference;
    }

    public IsotopeGroupMergeTaskResult() {
    }

    @Override
    public String toString() {
        // This class's references come first, and the superclass text follows after "} ".
        return "IsotopeGroupMergeTaskResult{" +
            "featureDCReference=" + featureDCReference +
            ", isotopeGroupDCReference=" + isotopeGroupDCReference +
            "} " + super.toString();
    }
}
