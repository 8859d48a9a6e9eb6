/*
 * Extends the across-files protein search task with the per-file Byonic search results that the
 * step works from. Every other argument goes straight to the parent constructor in the same order.
 * Neither constructor here assigns className, so it keeps whatever the parent leaves in it.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.ByonicSearchPerFileResult;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.ProteinSearchWorkflow;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class ByonicProteinSearchAcrossFilesTask extends ProteinSearchAcrossFilesTask {
    public List<ByonicSearchPerFileResult> searchResults;

    public ByonicProteinSearchAcrossFilesTask(long proteinSearch,
                                              String targetAmazonBucket,
                                              List<MsFunctionFileItem> fileItems,
                                              ProteinSearchWorkflow workflow,
                                              ProteinSearchTaskResult previousResult,
                                              SearchParams searchParams,
                                              List<ByonicSearchPerFileResult> searchResults,
                                              long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, targetAmazonBucket, fileItems, workflow, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.searchResults = searchResults;
    }

    /**
     * Leaves searchResults null.
     */
    public ByonicProteinSearchAcrossFilesTask() {
    }

    @Override
    public String toString() {
        // Nests the parent's toString inside this one, so the output reads like
        // ByonicProteinSearchAcrossFilesTask{searchResults=[...],
        // ProteinSearchAcrossFilesTask=...}.
        return "ByonicProteinSearchAcrossFilesTask{" +
                "searchResults=" + searchResults +
                ", ProteinSearchAcrossFilesTask=" + super.toString() +
                '}';
    }
}
