/*
 * Across-files task that adds per-file percolator search results and a list of dynamic
 * modifications to the inputs of ProteinSearchAcrossFilesTask. It never sets className itself, so
 * both constructors leave the value written by the parent, which is ProteinSearchAcrossFilesTask's
 * class name. Its weight is inherited and equals the number of file items.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.Modification;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.PercolatorSearchPerFileResult;
import com.lanteno.tasks.api.workflow.model.ProteinSearchWorkflow;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class PercolatorProteinSearchAcrossFilesTask extends ProteinSearchAcrossFilesTask {

    public List<PercolatorSearchPerFileResult> searchResults;
    public List<Modification> dynamicModifications;

    /**
     * The package-private no-argument constructor still runs the parent's no-argument constructor,
     * which sets className, while both lists stay null.
     */
    PercolatorProteinSearchAcrossFilesTask() {

    }

    public PercolatorProteinSearchAcrossFilesTask(long proteinSearch
            , String targetBucket
            , List<MsFunctionFileItem> fileItems
            , ProteinSearchWorkflow workflow
            , ProteinSearchTaskResult previousResult
            , SearchParams searchParams
            , List<PercolatorSearchPerFileResult> searchResults
            , List<Modification> dynamicModifications
            , long workflowStepType
            , String uploadKeyPrefix) {
        // The parent receives everything except the two lists, which are then stored in this
        // class's own fields.
        super(proteinSearch, targetBucket, fileItems, workflow, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.searchResults = searchResults;
        this.dynamicModifications = dynamicModifications;
    }

    @Override
    public String toString() {
        // The parent's toString is appended last, so the bucket, files and workflow appear after
        // the two lists.
        return "PercolatorProteinSearchAcrossFilesTask{" +
                "searchResults=" + searchResults +
                "dynamicModifications=" + dynamicModifications +
                "ProteinSearchAcrossFilesTask=" + super.toString() +
                '}';
    }
}
