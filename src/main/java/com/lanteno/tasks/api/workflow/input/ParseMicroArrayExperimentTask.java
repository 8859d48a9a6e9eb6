/*
 * Task input that holds only a list of cloud storage references for the files related to an
 * experiment, with no behaviour of its own.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.AbstractTask;

import java.util.List;

public class ParseMicroArrayExperimentTask extends AbstractTask {

    public List<CloudStorageItemReference> experimentRelatedFiles;

    /**
     * The public no-argument constructor leaves experimentRelatedFiles null.
     */
    public ParseMicroArrayExperimentTask() {
    }

    public ParseMicroArrayExperimentTask(List<CloudStorageItemReference> experimentRelatedFiles) {
        this.experimentRelatedFiles = experimentRelatedFiles;
    }
}
