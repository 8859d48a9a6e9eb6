/*
 * Base task for running a search engine on one file. It adds the file item, a target bucket and a
 * search input file reference to the shared ProteinSearchTask fields. Subclasses reuse this
 * constructor and then replace className. Its hash mixes the file item, the bucket and the search
 * params, while its weight is inherited.
 */
package com.lanteno.tasks.api.workflow.input;

import com.google.common.base.MoreObjects;
import com.lanteno.tasks.api.workflow.model.MsFunctionFileItem;
import com.lanteno.tasks.api.workflow.model.SearchParams;
import com.lanteno.tasks.api.workflow.output.ProteinSearchTaskResult;

public class ProteinSearchEnginePerFileTask extends ProteinSearchTask {
    public MsFunctionFileItem fileItem;
    public String targetAmazonBucket;
    public String ms2SearchInputFileRef;

    ProteinSearchEnginePerFileTask() {
        this.className = ProteinSearchEnginePerFileTask.class.getName();
    }

    public ProteinSearchEnginePerFileTask(long proteinSearch,
                                          MsFunctionFileItem fileItem,
                                          String targetAmazonBucket,
                                          String ms2SearchInputFileRef,
                                          ProteinSearchTaskResult previousResult,
                                          SearchParams searchParams,
                                          long workflowStepType,
                                          String uploadKeyPrefix) {
        super(proteinSearch, previousResult, searchParams, workflowStepType, uploadKeyPrefix);
        this.className = ProteinSearchEnginePerFileTask.class.getName();
        this.fileItem = fileItem;
        this.targetAmazonBucket = targetAmazonBucket;
        this.ms2SearchInputFileRef = ms2SearchInputFileRef;
    }

    @Override
    public int hashCode() {
        // A null file item or null bucket contributes 0, but searchParams is dereferenced directly
        // and must be non-null. For example, with both null the result is 31 * (31 * 0 + 0) +
        // searchParams.hashCode(), which is just the params hash.
        int result = (fileItem != null) ? fileItem.hashCode() : 0;
        result = 31 * result + ((targetAmazonBucket != null) ? targetAmazonBucket.hashCode() : 0);
        result = 31 * result + searchParams.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Lists the bucket, proteinSearch, file item, input reference and params; previousResult,
        // workflowStepType and uploadKeyPrefix are left out.
        return MoreObjects.toStringHelper(this)
                .add("targetAmazonBucket", targetAmazonBucket)
                .add("proteinSearch", proteinSearch)
                .add("fileItem", fileItem)
                .add("ms2SearchInputFileRef", ms2SearchInputFileRef)
                .add("searchParams", searchParams)
                .toString();
    }

    @Override
    public long getWeight() {
        return super.getWeight();
    }
}
