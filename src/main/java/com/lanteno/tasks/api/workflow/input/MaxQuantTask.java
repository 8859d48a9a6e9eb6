/*
 * Holds the inputs for a MaxQuant run: the file list, an mqParams reference, a fasta file
 * reference and a target bucket. None of its constructors sets className.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MaxQuantTask extends ProteinSearchTask {

    public List<MsFunctionFileItem> files;
    public String mqParamsReference;
    public String fastaFileReference;
    public String targetAmazonBucket;

    MaxQuantTask() {
    }

    /**
     * There is no explicit super call, so Java runs ProteinSearchTask's no-argument constructor.
     * proteinSearch, previousResult, searchParams and the other inherited fields keep whatever it
     * leaves them as.
     */
    public MaxQuantTask(List<MsFunctionFileItem> files, String mqParamsReference, String fastaFileReference, String targetAmazonBucket) {
        this.files = files;
        this.mqParamsReference = mqParamsReference;
        this.fastaFileReference = fastaFileReference;
        this.targetAmazonBucket = targetAmazonBucket;
    }

    /**
     * Inherited search context goes to the parent constructor first. The four MaxQuant inputs are
     * then stored as given.
     */
    public MaxQuantTask(long proteinSearch, ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix, List<MsFunctionFileItem> files, String mqParamsReference, String fastaFileReference, String targetAmazonBucket) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.files = files;
        this.mqParamsReference = mqParamsReference;
        this.fastaFileReference = fastaFileReference;
        this.targetAmazonBucket = targetAmazonBucket;
    }
}
