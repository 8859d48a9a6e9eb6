/*
 * A per-file Byonic search task that adds a string reference to an MGF search input file to the
 * parent per-file task.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class ByonicSearchEnginePerFileTask extends ProteinSearchEnginePerFileTask {

    public String mgfSearchInputFileRef;

    @SuppressWarnings("UnusedDeclaration")
    ByonicSearchEnginePerFileTask() {
        className = ByonicSearchEnginePerFileTask.class.getName();
    }

    public ByonicSearchEnginePerFileTask(long proteinSearch, MsFunctionFileItem fileItem,
                                         String targetAmazonBucket, ProteinSearchTaskResult previousResult,
                                         SearchParams searchParams, long workflowStepType,
                                         String uploadKeyPrefix, String mgfSearchInputFileRef) {
        // Passes null as the parent's fourth argument, the slot between targetAmazonBucket and
        // previousResult, so this constructor never supplies that parent value.
        super(proteinSearch, fileItem, targetAmazonBucket, null, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // Assigned after super(...), so this name overrides the one the parent constructor writes.
        className = ByonicSearchEnginePerFileTask.class.getName();
        this.mgfSearchInputFileRef = mgfSearchInputFileRef;
    }

    @Override
    public String toString() {
        // Prints this class's single field first, then the parent's whole toString as a nested
        // value.
        return MoreObjects.toStringHelper(this)
                .add("mgfSearchInputFileRef", mgfSearchInputFileRef)
                .add("ProteinSearchEnginePerFileTask", super.toString())
                .toString();
    }

}
