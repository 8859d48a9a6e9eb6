/*
 * Holds the inputs for a MaxQuant search over a list of file items, with experiment labels and
 * multi-channel parameters, whose output goes to a target bucket. Both constructors set className
 * to this class's name. hashCode mixes files, targetAmazonBucket and searchParams. toString lists
 * the main fields through Guava's MoreObjects helper.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.ExperimentLabelsItem;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.MultiChannelExperimentParams;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import java.util.List;

public class MaxQuantSearchEngineTask extends ProteinSearchTask {

    public List<MsFunctionFileItem> files;
    public String targetAmazonBucket;
    public ExperimentLabelsItem experimentLabels;
    public MultiChannelExperimentParams experimentParams;

    /**
     * The package-private empty constructor is for code in this package that fills the public
     * fields itself.
     */
    MaxQuantSearchEngineTask() {
        this.className = MaxQuantSearchEngineTask.class.getName();
    }

    public MaxQuantSearchEngineTask(long proteinSearch, List<MsFunctionFileItem> files, String targetAmazonBucket, ProteinSearchTaskResult previousResult, SearchParams searchParams, ExperimentLabelsItem experimentLabels, MultiChannelExperimentParams experimentParams, long workflowStepType, String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = MaxQuantSearchEngineTask.class.getName();
        this.files = files;
        this.targetAmazonBucket = targetAmazonBucket;
        this.experimentLabels = experimentLabels;
        this.experimentParams = experimentParams;
    }

    @Override
    public int hashCode() {
        // files and targetAmazonBucket hash null-safely to 0. searchParams is dereferenced
        // directly, so a task with null searchParams throws NullPointerException here.
        int result = files != null ? files.hashCode() : 0;
        result = 31 * result + (targetAmazonBucket != null ? targetAmazonBucket.hashCode() : 0);
        result = 31 * result + searchParams.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints as MaxQuantSearchEngineTask{targetAmazonBucket=..., proteinSearch=..., files=...,
        // searchParams=..., experimentParams=...}, in the order of the add calls.
        return MoreObjects.toStringHelper(this)
                .add("targetAmazonBucket", targetAmazonBucket)
                .add("proteinSearch", proteinSearch)
                .add("files", files)
                .add("searchParams", searchParams)
                .add("experimentParams", experimentParams)
                .toString();
    }

    @Override
    public long getWeight() {
        // Uses the inherited weight rather than counting files, as IsotopeGroupMergeTask does.
        return super.getWeight();
    }
}
