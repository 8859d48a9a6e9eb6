/*
 * Per-file task that holds a target bucket, one file item and the reference stored in
 * percolatorInputFileRef, on top of the shared search-task fields. Both constructors set className
 * to this class's name. getWeight only delegates to the inherited weight.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import org.apache.log4j.Logger;

public class PercolatorPerFileTask extends ProteinSearchTask {

    private static final Logger LOG = Logger.getLogger(PercolatorPerFileTask.class);
    public String targetBucket;
    public MsFunctionFileItem fileItem;
    public String percolatorInputFileRef;

    public PercolatorPerFileTask(long proteinSearch, String targetBucket, MsFunctionFileItem fileItem, String percolatorInputFileRef,
                                 ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        // The parent stores proteinSearch, previousResult, searchParams, workflowStepType and
        // uploadKeyPrefix, and className is overwritten right after.
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = PercolatorPerFileTask.class.getName();
        this.targetBucket = targetBucket;
        this.fileItem = fileItem;
        this.percolatorInputFileRef = percolatorInputFileRef;
    }

    PercolatorPerFileTask() {
        this.className = PercolatorPerFileTask.class.getName();
    }


    @Override
    public String toString() {
        // Only fileItem and percolatorInputFileRef are printed; the bucket and the inherited
        // fields are left out.
        return "PercolatorPerFileTask{" +
                "fileItem=" + fileItem +
                "percolatorInputFileRef=" + percolatorInputFileRef +
                '}';
    }

    /**
     * The weight is inherited unchanged, unlike ProteinSearchAcrossFilesTask, which returns its
     * file count.
     */
    @Override
    public long getWeight() {
        return super.getWeight();
    }
}
