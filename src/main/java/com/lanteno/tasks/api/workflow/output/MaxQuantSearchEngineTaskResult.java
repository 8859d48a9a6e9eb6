/*
 * Result of a search-engine task holding a datacube reference and a blib reference. Task, duration
 * and price are kept by the superclass. The message constructor leaves both references null, and
 * the other sets both without a message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MaxQuantSearchEngineTask;

public class MaxQuantSearchEngineTaskResult extends ProteinSearchTaskResult<MaxQuantSearchEngineTask> {
    
    public CloudStorageItemReference datacubeRef;
    public CloudStorageItemReference blibCloudRef;

    /**
     * The two references have the same type, so passing them in the wrong order would compile.
     */
    public MaxQuantSearchEngineTaskResult(MaxQuantSearchEngineTask maxQuantSearchEngineTask, CloudStorageItemReference datacubeRef, CloudStorageItemReference blibCloudRef, long duration, long price) {
        super(maxQuantSearchEngineTask, duration, price);
        this.datacubeRef = datacubeRef;
        this.blibCloudRef = blibCloudRef;
    }

    public MaxQuantSearchEngineTaskResult() {
    }

    /**
     * Message form, which stores no references.
     */
    public MaxQuantSearchEngineTaskResult(MaxQuantSearchEngineTask maxQuantSearchEngineTask, long duration, long price, String message) {
        super(maxQuantSearchEngineTask, duration, price, message);
    }

    @Override
    public String toString() {
        // Prints both references, then the superclass text.
        return "MaxQuantSearchEngineTaskResult{" +
            "datacubeRef=" + datacubeRef +
            ", blibCloudRef=" + blibCloudRef +
            "} " + super.toString();
    }
}
