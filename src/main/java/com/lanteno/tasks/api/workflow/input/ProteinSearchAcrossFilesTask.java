/*
 * Abstract base for search tasks that cover a whole set of files at once. It adds a target bucket,
 * the file items and the workflow to the shared ProteinSearchTask fields. Its hash combines the
 * bucket, the file list and the workflow. Its weight equals the number of file items, so a task
 * over more files weighs more.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.ProteinSearchWorkflow;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class ProteinSearchAcrossFilesTask extends ProteinSearchTask {

    private static final Logger LOG = Logger.getLogger(ProteinSearchAcrossFilesTask.class);
    public String targetBucket;
    public List<MsFunctionFileItem> fileItems;
    public ProteinSearchWorkflow workflow;

    ProteinSearchAcrossFilesTask() {
        this.className = ProteinSearchAcrossFilesTask.class.getName();
    }

    public ProteinSearchAcrossFilesTask(long proteinSearch, String targetBucket, List<MsFunctionFileItem> fileItems,
                                        ProteinSearchWorkflow workflow, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType,
                                        String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Subclasses that do not set className themselves keep this value.
        this.className = ProteinSearchAcrossFilesTask.class.getName();
        this.targetBucket = targetBucket;
        this.searchParams = searchParams;
        this.fileItems = fileItems;
        this.workflow = workflow;

    }


    @Override
    public int hashCode() {
        // This is the usual 31-multiplier combination of targetBucket, fileItems and workflow, and
        // each of them must be non-null or this throws NullPointerException. The proteinSearch
        // value and the search params do not affect the hash.
        int result = targetBucket.hashCode();
        result = 31 * result + fileItems.hashCode();
        result = 31 * result + workflow.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ProteinSearchAcrossFilesTask{" +
                ", targetBucket='" + targetBucket + '\'' +
                ", proteinSearch=" + proteinSearch +
                ", searchParams=" + searchParams +
                ", fileItems=" + fileItems +
                ", workflow=" + workflow +
                '}';
    }

    @Override
    public long getWeight() {
        // The weight is the count of file items, so three items give a weight of 3; fileItems must
        // be non-null when this is called.
        return fileItems.size();
    }
}
