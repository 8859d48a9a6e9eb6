/*
 * Result of a task that generates an MGF input file. The file reference is stored here, while the
 * scan-number-to-index map reference, task, duration and price go to the superclass. The message
 * constructor sets neither reference.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MgfFileGeneratorTask;

public class MgfFileGeneratorTaskResult extends ProteinSearchInputFileGeneratorTaskResult<MgfFileGeneratorTask> {

    public CloudStorageItemReference mgfFileRef;

    public MgfFileGeneratorTaskResult(MgfFileGeneratorTask inputFileGeneratorTask, long duration, long price, String message) {
        super(inputFileGeneratorTask, duration, price, message);
    }

    /**
     * The file reference comes first, before the task, unlike most results here. The map reference
     * is passed up rather than stored here.
     */
    public MgfFileGeneratorTaskResult(CloudStorageItemReference mgfFileRef,
                                      MgfFileGeneratorTask inputFileGeneratorTask,
                                      CloudStorageItemReference ms2ScanNumberToIndexMapRef,
                                      long duration, long price) {
        super(inputFileGeneratorTask, ms2ScanNumberToIndexMapRef, duration, price);
        this.mgfFileRef = mgfFileRef;
    }

    /**
     * Package-private, so only code in this package can build an empty instance.
     */
    MgfFileGeneratorTaskResult() {
    }
}
