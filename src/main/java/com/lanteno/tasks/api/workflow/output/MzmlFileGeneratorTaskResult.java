/*
 * Result of a task that generates an mzML input file. The file reference is stored here, while the
 * scan-number-to-index map reference, task, duration and price go to the superclass. The message
 * constructor sets neither reference.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MzmlFileGeneratorTask;

public class MzmlFileGeneratorTaskResult extends ProteinSearchInputFileGeneratorTaskResult<MzmlFileGeneratorTask> {

    public CloudStorageItemReference mzmlFileRef;

    public MzmlFileGeneratorTaskResult(MzmlFileGeneratorTask mzmlFileGeneratorTask, long duration, long price, String message) {
        super(mzmlFileGeneratorTask, duration, price, message);
    }

    /**
     * The file reference comes before the task. The map reference is forwarded to the superclass.
     */
    public MzmlFileGeneratorTaskResult(CloudStorageItemReference mzmlFileRef,
                                       MzmlFileGeneratorTask mzmlFileGeneratorTask,
                                       CloudStorageItemReference ms2ScanNumberToIndexMapRef,
                                       long duration, long price) {
        super(mzmlFileGeneratorTask, ms2ScanNumberToIndexMapRef, duration, price);
        this.mzmlFileRef = mzmlFileRef;
    }

    /**
     * Package-private, so it is reachable only from this package.
     */
    MzmlFileGeneratorTaskResult() {
    }
}
