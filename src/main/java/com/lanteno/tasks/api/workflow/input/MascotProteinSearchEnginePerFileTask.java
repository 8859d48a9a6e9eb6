/*
 * Marks a per-file protein search task for the Mascot engine. Both constructors defer to
 * ProteinSearchEnginePerFileTask, then set className to this class's name so that it names this
 * subclass rather than the parent.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class MascotProteinSearchEnginePerFileTask extends ProteinSearchEnginePerFileTask {

    MascotProteinSearchEnginePerFileTask() {
        this.className = MascotProteinSearchEnginePerFileTask.class.getName();

    }

    public MascotProteinSearchEnginePerFileTask(long proteinSearch, MsFunctionFileItem fileItem,
                                                String targetAmazonBucket, String ms2SearchInputFileRef,
                                                ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix) {
        // All arguments pass through unchanged. className is assigned after the super call, so it
        // ends up naming this class.
        super(proteinSearch, fileItem, targetAmazonBucket, ms2SearchInputFileRef, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MascotProteinSearchEnginePerFileTask.class.getName();

    }

    @Override
    public String toString() {
        // Wraps the parent's text in this class's name. The comma right after the opening brace is
        // part of the literal output.
        return "MascotProteinSearchEnginePerFileTask{" +
                ", MascotSearchEnginePerFileTask=" + super.toString() +
                '}';
    }
}
