/*
 * Result of a per-file search-engine task that wrote a CSV result file. The reference to that file
 * is stored here, and task, duration and price go to the superclass. The message constructor
 * leaves csvResultFileRef null; the other sets it and passes no message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.NovorSearchEnginePerFileTask;

public class NovorSearchEnginePerFileTaskResult extends ProteinSearchEnginePerFileTaskResult<NovorSearchEnginePerFileTask> {

    public CloudStorageItemReference csvResultFileRef;

    public NovorSearchEnginePerFileTaskResult() {
    }

    public NovorSearchEnginePerFileTaskResult(NovorSearchEnginePerFileTask novorSearchEnginePerFileTask, long duration, long price, String message) {
        super(novorSearchEnginePerFileTask, duration, price, message);
    }

    /**
     * Success form, which uses the three-argument superclass constructor, so no message is sent.
     */
    public NovorSearchEnginePerFileTaskResult(NovorSearchEnginePerFileTask task,
                                              long duration,
                                              long price,
                                              CloudStorageItemReference csvResultFileRef) {
        super(task, duration, price);
        this.csvResultFileRef = csvResultFileRef;
    }

    @Override
    public String toString() {
        // Prints the CSV reference, then appends the superclass text.
        return "NovorSearchEnginePerFileTaskResult{" +
            "csvResultFileRef=" + csvResultFileRef +
            "} " + super.toString();
    }
}
