/*
 * Input for a step that builds export files from a peptide summary reference and a protein summary
 * reference, targeting a bucket. Only proteinSearch and targetBucket appear in toString.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import org.apache.log4j.Logger;

public class CreateExportFilesTask extends ProteinSearchTask {

    private static final Logger LOG = Logger.getLogger(CreateExportFilesTask.class);
    public String peptideSummaryRef;
    public String targetBucket;
    public String proteinSummaryRef;

    /**
     * The parameter order is targetBucket, peptideSummaryRef, proteinSummaryRef, which differs
     * from the field declaration order. All three are Strings, so callers must match them by
     * position.
     */
    public CreateExportFilesTask(long proteinSearch, String targetBucket, String peptideSummaryRef,
                                 String proteinSummaryRef, ProteinSearchTaskResult previousResult,
                                 SearchParams searchParams, long workflowStepType, String uploadKeyPrefix
    ) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Set after super(...), so it replaces the parent's value.
        className = CreateExportFilesTask.class.getName();
        this.targetBucket = targetBucket;
        this.peptideSummaryRef = peptideSummaryRef;
        this.proteinSummaryRef = proteinSummaryRef;
    }

    @SuppressWarnings("UnusedDeclaration")
    CreateExportFilesTask() {
        // Leaves all three references null and sets only className.
        className = CreateExportFilesTask.class.getName();
    }

    @Override
    public String toString() {
        return "CreateExportFilesTask{" +
                "proteinSearch=" + proteinSearch +
                "targetBucket=" + targetBucket +
                '}';
    }

    @Override
    public long getWeight() {
        // Returns the parent's weight unchanged.
        return super.getWeight();
    }

}
