/*
 * Input-file generator task that adds nothing to ProteinSearchInputFileGeneratorTask except its
 * own class name in className. Both constructors set that name, so any consumer reading the field
 * sees this subtype rather than the parent.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class Ms2FileGeneratorTask extends ProteinSearchInputFileGeneratorTask {

    public Ms2FileGeneratorTask(long proteinSearch, String targetBucket, MsFunctionFileItem fileItem,
                                CloudStorageItemReference isotopeGroupMergedDataCubeRef, ProteinSearchTaskResult previousResult, SearchParams searchParams,
                                long workflowStepType, String uploadKeyPrefix, boolean uploadScans,
                                long experiment) {
        super(proteinSearch, targetBucket, fileItem, isotopeGroupMergedDataCubeRef, previousResult, searchParams, workflowStepType, uploadKeyPrefix,
                uploadScans, experiment);
        // This runs after super(...), which has already written the parent's class name into the
        // same field, so this assignment replaces it.
        this.className = Ms2FileGeneratorTask.class.getName();
    }

    /**
     * The package-private no-argument constructor implicitly runs the parent's no-argument
     * constructor first, then sets className.
     */
    Ms2FileGeneratorTask() {
        this.className = Ms2FileGeneratorTask.class.getName();
    }

}
