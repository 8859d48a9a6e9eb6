/*
 * Task that describes producing a search input file for one file item. Besides the shared search
 * fields it holds a target bucket, an experiment number, an upload-scans flag and a cloud storage
 * reference to an isotope-group merged datacube. Ms2FileGeneratorTask and MzmlFileGeneratorTask
 * pass their arguments straight through to this constructor and then overwrite className. The
 * weight is inherited unchanged.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

import org.apache.log4j.Logger;

public class ProteinSearchInputFileGeneratorTask extends ProteinSearchTask {
    private static final Logger LOG = Logger.getLogger(ProteinSearchInputFileGeneratorTask.class);
    public MsFunctionFileItem fileItem;
    public String targetBucket;
    public long experiment;
    public boolean uploadScans;
    public CloudStorageItemReference isotopeGroupMergedDataCubeRef;

    public ProteinSearchInputFileGeneratorTask(long proteinSearch,
                                               String targetBucket,
                                               MsFunctionFileItem fileItem,
                                               CloudStorageItemReference isotopeGroupMergedDataCubeRef,
                                               ProteinSearchTaskResult previousResult,
                                               SearchParams searchParams,
                                               long workflowStepType,
                                               String uploadKeyPrefix,
                                               boolean uploadScans,
                                               long experiment) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        // This is written before the field assignments; subclasses replace it after this
        // constructor returns.
        this.className = ProteinSearchInputFileGeneratorTask.class.getName();
        this.targetBucket = targetBucket;
        this.fileItem = fileItem;
        this.searchParams = searchParams;
        this.isotopeGroupMergedDataCubeRef = isotopeGroupMergedDataCubeRef;
        this.uploadScans = uploadScans;
        this.experiment = experiment;
    }

    /**
     * Subclass no-argument constructors run this implicitly, so every field stays at its default
     * and only className is set.
     */
    ProteinSearchInputFileGeneratorTask() {
        this.className = ProteinSearchInputFileGeneratorTask.class.getName();
    }

    @Override
    public String toString() {
        // Only searchParams.commonParams is printed, so searchParams must be non-null when this is
        // called; previousResult and uploadKeyPrefix are not shown.
        return MoreObjects.toStringHelper(this)
                .add("proteinSearch", proteinSearch)
                .add("experiment", experiment)
                .add("experiment", experiment)
                .add("fileItem", fileItem)
                .add("targetBucket", targetBucket)
                .add("uploadScans", uploadScans)
                .add("isotopeGroupMergedDataCubeRef", isotopeGroupMergedDataCubeRef)
                .add("commonParams", searchParams.commonParams)
                .toString();
    }

    @Override
    public long getWeight() {
        return super.getWeight();
    }
}
