/*
 * Describes a MaxQuant step that works from existing MaxQuant output: references to a txt result,
 * a maxQuantmqPar file and a modifications file, plus the file list and target bucket. The full
 * constructor fills all of these except experimentParams, which is public and stays null until
 * assigned. Equality and hashing cover the same five fields. Tasks that differ only in
 * proteinSearch, searchParams, experimentParams or other inherited state are therefore equal.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.MultiChannelExperimentParams;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MaxQuantExternalDataTask extends ProteinSearchTask {

    public String maxQuantTxtReference;
    public String maxQuantmqParFileReference;
    public String maxQuantmodificationsFileReference;
    public List<MsFunctionFileItem> files;
    public String targetAmazonBucket;
    public MultiChannelExperimentParams experimentParams;

    /**
     * Inherited context goes to the parent constructor first. The three references, the list and
     * the bucket are then stored as given.
     */
    public MaxQuantExternalDataTask(long proteinSearch, ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix, String maxQuantTxtReference, String maxQuantmqParFileReference, String maxQuantmodificationsFileReference, List<MsFunctionFileItem> files, String targetAmazonBucket) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.maxQuantTxtReference = maxQuantTxtReference;
        this.maxQuantmqParFileReference = maxQuantmqParFileReference;
        this.maxQuantmodificationsFileReference = maxQuantmodificationsFileReference;
        this.files = files;
        this.targetAmazonBucket = targetAmazonBucket;
    }

    public MaxQuantExternalDataTask() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // MaxQuantExternalDataTask, and the reverse, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        MaxQuantExternalDataTask that = (MaxQuantExternalDataTask) o;

        // Each reference is compared null-safely: two nulls match, while one null and one value do
        // not.
        if (maxQuantTxtReference != null ? !maxQuantTxtReference.equals(that.maxQuantTxtReference) : that.maxQuantTxtReference != null)
            return false;
        if (maxQuantmqParFileReference != null ? !maxQuantmqParFileReference.equals(that.maxQuantmqParFileReference) : that.maxQuantmqParFileReference != null)
            return false;
        if (maxQuantmodificationsFileReference != null ? !maxQuantmodificationsFileReference.equals(that.maxQuantmodificationsFileReference) : that.maxQuantmodificationsFileReference != null)
            return false;
        if (files != null ? !files.equals(that.files) : that.files != null) return false;
        // The bucket comparison decides the result once the others pass: equal buckets, or two
        // null buckets, make the tasks equal.
        return targetAmazonBucket != null ? targetAmazonBucket.equals(that.targetAmazonBucket) : that.targetAmazonBucket == null;
    }

    @Override
    public int hashCode() {
        // Starts from the txt reference hash, or 0 when it is null, and folds in the other four
        // fields with factor 31 in the same order equals checks them.
        int result = maxQuantTxtReference != null ? maxQuantTxtReference.hashCode() : 0;
        result = 31 * result + (maxQuantmqParFileReference != null ? maxQuantmqParFileReference.hashCode() : 0);
        result = 31 * result + (maxQuantmodificationsFileReference != null ? maxQuantmodificationsFileReference.hashCode() : 0);
        result = 31 * result + (files != null ? files.hashCode() : 0);
        result = 31 * result + (targetAmazonBucket != null ? targetAmazonBucket.hashCode() : 0);
        return result;
    }
}
