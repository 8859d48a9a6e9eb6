/*
 * Per-file search engine task that keeps its input reference in its own mgfSearchInputFileRef
 * field rather than the inherited ms2SearchInputFileRef. The constructor passes null for the
 * inherited reference and stores the given one here. toString nests the parent's output inside its
 * own.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class NovorSearchEnginePerFileTask extends ProteinSearchEnginePerFileTask {
    public String mgfSearchInputFileRef;

    NovorSearchEnginePerFileTask() {
        this.className = NovorSearchEnginePerFileTask.class.getName();
    }

    public NovorSearchEnginePerFileTask(long proteinSearch,
                                        MsFunctionFileItem fileItem,
                                        String targetAmazonBucket,
                                        ProteinSearchTaskResult previousResult,
                                        SearchParams searchParams,
                                        long workflowStepType,
                                        String uploadKeyPrefix,
                                        String mgfSearchInputFileRef) {
        // Passing null here leaves the inherited ms2SearchInputFileRef empty, so this task's input
        // reference exists only in mgfSearchInputFileRef.
        super(proteinSearch, fileItem, targetAmazonBucket, null, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = NovorSearchEnginePerFileTask.class.getName();
        this.mgfSearchInputFileRef = mgfSearchInputFileRef;
    }

    @Override
    public String toString() {
        // The parent's toString is added as one value under the key
        // ProteinSearchEnginePerFileTask, so the output shows both this reference and the
        // inherited per-file fields.
        return MoreObjects.toStringHelper(this)
                .add("mgfSearchInputFileRef", mgfSearchInputFileRef)
                .add("ProteinSearchEnginePerFileTask", super.toString())
                .toString();
    }
}
