/*
 * Input-file generator task whose only difference from ProteinSearchInputFileGeneratorTask is the
 * class name it stores in className. Every argument goes straight to the parent constructor, and
 * the name is written afterwards.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class MzmlFileGeneratorTask extends ProteinSearchInputFileGeneratorTask {

    public MzmlFileGeneratorTask(long proteinSearch, String targetBucket, MsFunctionFileItem fileItem,
                                 CloudStorageItemReference isotopeGroupMergedDataCubeRef, ProteinSearchTaskResult previousResult, SearchParams searchParams,
                                 long workflowStepType, String uploadKeyPrefix, boolean uploadScans,
                                 long experiment) {
        super(proteinSearch, targetBucket, fileItem, isotopeGroupMergedDataCubeRef, previousResult, searchParams, workflowStepType, uploadKeyPrefix,
                uploadScans, experiment);
        // This must come after super(...), because the parent constructor writes its own class
        // name into this field first.
        this.className = MzmlFileGeneratorTask.class.getName();
    }

    /**
     * The package-private no-argument constructor leaves the inherited fields at their defaults
     * and only sets className.
     */
    MzmlFileGeneratorTask() {
        this.className = MzmlFileGeneratorTask.class.getName();
    }

}
