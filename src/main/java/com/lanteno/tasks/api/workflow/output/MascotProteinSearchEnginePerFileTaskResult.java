/*
 * Result of a per-file search-engine task that produced an MGF file. The reference to that file is
 * stored here, and the task, duration and price are handed to the superclass. The message
 * constructor leaves mgfFileRef null; the other sets it and passes no message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;

/**
 * The type argument is the general per-file task type, so any ProteinSearchEnginePerFileTask is
 * accepted, not one subtype.
 */
public class MascotProteinSearchEnginePerFileTaskResult extends ProteinSearchEnginePerFileTaskResult<ProteinSearchEnginePerFileTask> {

    public CloudStorageItemReference mgfFileRef;

    public MascotProteinSearchEnginePerFileTaskResult() {
    }

    public MascotProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask proteinSearchEnginePerFileTask, long duration, long price, String message) {
        super(proteinSearchEnginePerFileTask, duration, price, message);
    }

    /**
     * Success form, which calls the three-argument superclass constructor, so no message is
     * passed.
     */
    public MascotProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask task,
                                                      long duration,
                                                      long price,
                                                      CloudStorageItemReference mgfFileRef) {
        super(task, duration, price);
        this.mgfFileRef = mgfFileRef;
    }

    @Override
    public String toString() {
        return "MascotProteinSearchEnginePerFileTaskResult{" +
            "mgfFileRef=" + mgfFileRef +
            "} " + super.toString();
    }
}
