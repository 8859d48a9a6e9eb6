/*
 * Task input for one image-processing step over a single MsFunctionFileItem, extending
 * ProteinSearchTask with an instrument vendor, attachment references, a task index and an m/z
 * error. The full constructor hands the search id, previous step's result, search parameters, step
 * type and upload key prefix to ProteinSearchTask before setting its own fields. Both constructors
 * set className to this class's fully qualified name.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.msexplorer.messaging.api.InstrumentVendorType;
import com.lanteno.tasks.api.workflow.input.ProteinSearchTask;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;

import java.util.List;

public class AffinityImageProcessingTask extends ProteinSearchTask {

    public InstrumentVendorType instrumentVendor;
    public List<CloudStorageItemReference> attachmentsReferences;
    public MsFunctionFileItem file;
    public int taskIndex;

    /**
     * Stored as given; no range check is made here.
     */
    public double mzError;

    public AffinityImageProcessingTask(long proteinSearch, InstrumentVendorType instrumentVendor, List<CloudStorageItemReference> attachmentsReferences, int taskIndex, ProteinSearchTaskResult previousStepTaskResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix, MsFunctionFileItem file, double mzError) {
        super(proteinSearch, previousStepTaskResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Set in both constructors, so the field holds this class's name however the object is
        // built.
        className = AffinityImageProcessingTask.class.getName();


        this.attachmentsReferences = attachmentsReferences;
        this.instrumentVendor = instrumentVendor;
        this.taskIndex = taskIndex;
        this.file = file;
        this.mzError = mzError;

    }

    /**
     * Package-private and marked unused; it still sets className so an instance built this way
     * reports the same class name as one built by the full constructor.
     */
    @SuppressWarnings("unused")
    AffinityImageProcessingTask() {
        className = AffinityImageProcessingTask.class.getName();
    }

    /**
     * Prints the vendor, task index, file, inherited proteinSearch id and mzError; the attachment
     * references and search parameters are left out of the string.
     */
    @Override
    public String toString() {

        return "ImageProcessingTask{" +
                ", instrumentVendor=" + instrumentVendor +
                ", taskIndex=" + taskIndex +
                ", file=" + file +
                ", proteinSearch=" + proteinSearch +
                ", mzError=" + mzError +
                '}';
    }
}
