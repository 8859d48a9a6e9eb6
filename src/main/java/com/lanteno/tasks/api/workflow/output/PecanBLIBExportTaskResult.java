/*
 * Result of a blib export task holding one reference to the exported blib file. Task, duration and
 * price go to the superclass. The message constructor leaves blibFileRef null; the other sets it
 * without a message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.PecanBLIBExportTask;

public class PecanBLIBExportTaskResult extends ProteinSearchTaskResult<PecanBLIBExportTask> {

    public CloudStorageItemReference blibFileRef;

    public PecanBLIBExportTaskResult() {
    }

    public PecanBLIBExportTaskResult(PecanBLIBExportTask proteinSearchTask, long duration, long price, String message) {
        super(proteinSearchTask, duration, price, message);
    }

    /**
     * Success form, which takes the file reference last, after duration and price.
     */
    public PecanBLIBExportTaskResult(PecanBLIBExportTask proteinSearchTask, long duration, long price, CloudStorageItemReference blibFileRef) {
        super(proteinSearchTask, duration, price);
        this.blibFileRef = blibFileRef;
    }

    @Override
    public String toString() {
        return "PecanBLIBExportTaskResult{" +
            "blibFileRef=" + blibFileRef +
            "} " + super.toString();
    }
}
