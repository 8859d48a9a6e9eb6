/*
 * Result of a task that generates an MS2 input file. The file reference is stored here, while the
 * scan-number-to-index map reference, task, duration and price go to the superclass. The message
 * constructor sets neither reference.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.Ms2FileGeneratorTask;

public class Ms2FileGeneratorTaskResult extends ProteinSearchInputFileGeneratorTaskResult<Ms2FileGeneratorTask> {

    public CloudStorageItemReference ms2FileRef;

    public Ms2FileGeneratorTaskResult(Ms2FileGeneratorTask ms2FileGeneratorTask, long duration, long price, String message) {
        super(ms2FileGeneratorTask, duration, price, message);
    }

    /**
     * The file reference is the first argument. The map reference goes to the superclass along
     * with duration and price.
     */
    public Ms2FileGeneratorTaskResult(CloudStorageItemReference ms2FileRef,
                                      Ms2FileGeneratorTask ms2FileGeneratorTask,
                                      CloudStorageItemReference ms2ScanNumberToIndexMapRef,
                                      long duration, long price) {
        super(ms2FileGeneratorTask, ms2ScanNumberToIndexMapRef, duration, price);
        this.ms2FileRef = ms2FileRef;
    }

    /**
     * Package-private, so it can be called only within this package.
     */
    Ms2FileGeneratorTaskResult() {
    }
}
