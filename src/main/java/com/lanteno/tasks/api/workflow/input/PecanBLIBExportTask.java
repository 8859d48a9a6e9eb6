/*
 * Protein search task that carries a target bucket and a list of per-file Pecan outputs on top of
 * the shared ProteinSearchTask fields. Neither constructor sets className, so it keeps the default
 * class name assigned in ProteinSearchTask.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.PecanPerFileOutput;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class PecanBLIBExportTask extends ProteinSearchTask {

    public String targetAmazonBucket;
    public List<PecanPerFileOutput> pecanResults;

    public PecanBLIBExportTask() {
    }

    public PecanBLIBExportTask(long proteinSearch, ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult, SearchParams searchParams,
                               long workflowStepType, String targetAmazonBucket, String uploadKeyPrefix,
                               List<PecanPerFileOutput> pecanResults) {
        // The parent stores the shared search fields, and this class keeps the bucket and the
        // result list as they were passed.
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.targetAmazonBucket = targetAmazonBucket;
        this.pecanResults = pecanResults;
    }

    @Override
    public String toString() {
        // Only pecanResults is printed; the bucket and the inherited fields do not appear.
        return "PecanBLIBExportTask{" +
                "pecanResults=" + pecanResults +
                '}';
    }
}
