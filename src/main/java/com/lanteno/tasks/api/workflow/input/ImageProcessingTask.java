/*
 * Input for an image-processing step on one MS2 source within a protein search: a source string,
 * the MS2 file's cloud reference, the instrument vendor and a task index. The constructor hands
 * the common search fields to ProteinSearchTask first, then sets the four fields declared here.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msexplorer.messaging.api.InstrumentVendorType;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class ImageProcessingTask extends ProteinSearchTask {

    public String source;
    public CloudStorageItemReference ms2Reference;
    public InstrumentVendorType instrumentVendor;
    public int taskIndex;

    @SuppressWarnings("UnusedDeclaration")
    ImageProcessingTask() {
        className = ImageProcessingTask.class.getName();
    }

    public ImageProcessingTask(long proteinSearch, String source,
                               CloudStorageItemReference ms2Reference,
                               InstrumentVendorType instrumentVendor, int taskIndex, ProteinSearchTaskResult previousResult,
                               SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Set after super(...), so it replaces the parent's value.
        className = ImageProcessingTask.class.getName();
        this.source = source;
        this.ms2Reference = ms2Reference;
        this.instrumentVendor = instrumentVendor;
        this.taskIndex = taskIndex;
    }

    @Override
    public String toString() {
        // Wraps source and ms2Reference in single quotes, so a null value prints as 'null'.
        return "ImageProcessingTask{" +
                "source='" + source + '\'' +
                ", ms2Reference='" + ms2Reference + '\'' +
                ", instrumentVendor=" + instrumentVendor +
                ", taskIndex=" + taskIndex +
                ", proteinSearch=" + proteinSearch +
                '}';
    }
}
