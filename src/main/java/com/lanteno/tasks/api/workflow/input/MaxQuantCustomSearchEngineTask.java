/*
 * Holds the inputs for a MaxQuant search driven by references to a maxQuantmqPar file and a
 * modifications file, plus the usual search context from ProteinSearchTask. Neither constructor
 * sets className. Neither fills files, targetAmazonBucket or experimentParams; those public fields
 * stay null until assigned directly.
 */
package com.lanteno.tasks.api.workflow.input;

import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.MultiChannelExperimentParams;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MaxQuantCustomSearchEngineTask extends ProteinSearchTask {

    public String maxQuantmqParFileReference;
    public String maxQuantmodificationsFileReference;
    public List<MsFunctionFileItem> files;
    public String targetAmazonBucket;
    public MultiChannelExperimentParams experimentParams;

    /**
     * The public no-argument constructor leaves every field declared here null.
     */
    public MaxQuantCustomSearchEngineTask() {
    }

    public MaxQuantCustomSearchEngineTask(long proteinSearch, ProteinSearchTaskResult<? extends ProteinSearchTask> previousResult, SearchParams searchParams, long workflowStepType, String uploadKeyPrefix, String maxQuantmqParFileReference, String maxQuantmodificationsFileReference) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.maxQuantmqParFileReference = maxQuantmqParFileReference;
        this.maxQuantmodificationsFileReference = maxQuantmodificationsFileReference;
    }


}
