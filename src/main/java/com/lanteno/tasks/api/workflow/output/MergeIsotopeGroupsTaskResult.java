/*
 * Result of an isotope-group merge holding references to feature data and to isotope groups. Task,
 * duration and price are kept by the superclass. The message constructor leaves both references
 * null, and the five-argument constructor sets both.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MergeIsotopeGroupsTask;

public class MergeIsotopeGroupsTaskResult extends ProteinSearchTaskResult<MergeIsotopeGroupsTask> {
    public CloudStorageItemReference featureDCReference;
    public CloudStorageItemReference isotopeGroupDCReference;

    public MergeIsotopeGroupsTaskResult() {
    }

    /**
     * Message form, in which featureDCReference and isotopeGroupDCReference stay null.
     */
    public MergeIsotopeGroupsTaskResult(MergeIsotopeGroupsTask mergeTask, long duration, long price, String message) {
        super(mergeTask, duration, price, message);
    }

    /**
     * Both references are the same type, so the compiler will not catch the two being swapped.
     */
    public MergeIsotopeGroupsTaskResult(MergeIsotopeGroupsTask mergeTask, CloudStorageItemReference featureDCReference,
                                        CloudStorageItemReference isotopeGroupDCReference, long duration, long price) {
        super(mergeTask, duration, price);
        this.featureDCReference = featureDCReference;
        this.isotopeGroupDCReference = isotopeGroupDCReference;
    }

    @Override
    public String toString() {
        // Prints both references first, then the superclass text after "} ".
        return "MergeIsotopeGroupsTaskResult{" +
            "featureDCReference=" + featureDCReference +
            ", isotopeGroupDCReference=" + isotopeGroupDCReference +
            "} " + super.toString();
    }
}
