/*
 * Result of a task that merges isotope groups by m/z range, holding one reference to a segments
 * file. Task, duration and price go to the superclass. The message constructor leaves
 * mzSegmentsFileRef null, and the other sets it without a message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MergeIsotopeGroupsByMzRangeTask;

public class MergeIsotopeGroupsByMzRangeTaskResult extends ProteinSearchTaskResult<MergeIsotopeGroupsByMzRangeTask> {

    public CloudStorageItemReference mzSegmentsFileRef;

    /**
     * Message form, which sets no segments file.
     */
    public MergeIsotopeGroupsByMzRangeTaskResult(MergeIsotopeGroupsByMzRangeTask mergeTask, long duration, long price, String message) {
        super(mergeTask, duration, price, message);
    }

    public MergeIsotopeGroupsByMzRangeTaskResult() {
    }

    /**
     * Success form, which uses the three-argument superclass constructor.
     */
    public MergeIsotopeGroupsByMzRangeTaskResult(MergeIsotopeGroupsByMzRangeTask mergeTask, CloudStorageItemReference mzSegmentsFileRef,
                                                 long duration, long price) {
        super(mergeTask, duration, price);
        this.mzSegmentsFileRef = mzSegmentsFileRef;
    }

    @Override
    public String toString() {
        // Prints the segments reference, then appends the superclass text.
        return "MergeIsotopeGroupsByMzRangeTaskResult{" +
            "mzSegmentsFileRef=" + mzSegmentsFileRef +
            "} " + super.toString();
    }
}
