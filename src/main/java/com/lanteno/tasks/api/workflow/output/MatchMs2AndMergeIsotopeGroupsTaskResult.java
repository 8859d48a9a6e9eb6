/*
 * Result of a task that matches MS2 data and merges isotope groups, holding a reference to feature
 * data and one to isotope groups. Task, duration and price go to the superclass. The message
 * constructor sets neither reference; the five-argument constructor sets both.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MatchMs2AndMergeIsotopeGroupsTask;

public class MatchMs2AndMergeIsotopeGroupsTaskResult extends ProteinSearchTaskResult<MatchMs2AndMergeIsotopeGroupsTask> {
    public CloudStorageItemReference featureDCReference;
    public CloudStorageItemReference isotopeGroupDCReference;

    /**
     * Message form, in which featureDCReference and isotopeGroupDCReference stay null.
     */
    public MatchMs2AndMergeIsotopeGroupsTaskResult(MatchMs2AndMergeIsotopeGroupsTask mergeTask, long duration, long price, String message) {
        super(mergeTask, duration, price, message);
    }

    public MatchMs2AndMergeIsotopeGroupsTaskResult() {
    }

    /**
     * Both references are the same type, so the compiler cannot catch the two being passed in the
     * wrong order.
     */
    public MatchMs2AndMergeIsotopeGroupsTaskResult(MatchMs2AndMergeIsotopeGroupsTask mergeTask, CloudStorageItemReference featureDCReference, CloudStorageItemReference isotopeGroupDCReference,
                                                   long duration, long price) {
        super(mergeTask, duration, price);
        this.featureDCReference = featureDCReference;
        this.isotopeGroupDCReference = isotopeGroupDCReference;
    }

    @Override
    public String toString() {
        // Prints both references, then the superclass text.
        return "MatchMs2AndMergeIsotopeGroupsTaskResult{" +
            "featureDCReference=" + featureDCReference +
            ", isotopeGroupDCReference=" + isotopeGroupDCReference +
            "} " + super.toString();
    }
}
