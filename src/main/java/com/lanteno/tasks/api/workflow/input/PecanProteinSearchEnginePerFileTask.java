/*
 * Per-file search engine task that adds no fields of its own. It forwards every constructor
 * argument unchanged to ProteinSearchEnginePerFileTask, including ms2SearchInputFileRef. It then
 * overwrites className with its own name, so consumers of that field can tell it apart from the
 * parent.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class PecanProteinSearchEnginePerFileTask extends ProteinSearchEnginePerFileTask {

    /**
     * The package-private no-argument constructor runs the parent's no-argument constructor, whose
     * className value is then replaced here.
     */
    PecanProteinSearchEnginePerFileTask() {
        this.className = PecanProteinSearchEnginePerFileTask.class.getName();
    }

    public PecanProteinSearchEnginePerFileTask(long proteinSearch,
                                               MsFunctionFileItem fileItem,
                                               String targetAmazonBucket,
                                               String ms2SearchInputFileRef,
                                               ProteinSearchTaskResult previousResult,
                                               SearchParams searchParams,
                                               long workflowStepType,
                                               String uploadKeyPrefix) {
        super(proteinSearch, fileItem, targetAmazonBucket, ms2SearchInputFileRef, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // This has to follow super(...), which writes the parent's class name into the same field.
        this.className = PecanProteinSearchEnginePerFileTask.class.getName();
    }

    @Override
    public String toString() {
        // The field listing comes entirely from the parent's toString, wrapped inside this type's
        // name.
        return "PecanProteinSearchEnginePerFileTask{" +
                ", ProteinSearchEnginePerFileTask=" + super.toString() +
                '}';
    }
}
