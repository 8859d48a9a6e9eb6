/*
 * The Mgf variant of ProteinSearchInputFileGeneratorTask for one file item. Its state lives in the
 * parent: the bucket, the isotope group merged data cube reference, uploadScans and experiment.
 * This class only sets className to its own name after the parent constructor has run.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class MgfFileGeneratorTask extends ProteinSearchInputFileGeneratorTask {

    public MgfFileGeneratorTask(long proteinSearch, String targetBucket, MsFunctionFileItem fileItem, CloudStorageItemReference isotopeGroupMergedDataCubeRef, ProteinSearchTaskResult previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix, boolean uploadScans, long experiment) {
        super(proteinSearch, targetBucket, fileItem, isotopeGroupMergedDataCubeRef, previousResult, searchParams, workflowStepType, uploadKeyPrefix, uploadScans, experiment);
        this.className = MgfFileGeneratorTask.class.getName();
    }

    /**
     * The package-private empty constructor sets only className.
     */
    MgfFileGeneratorTask() {
        this.className = MgfFileGeneratorTask.class.getName();

    }


}
