/*
 * Result of a search-engine task run on external data, with datacube, search-results and blib
 * references. Task, duration and price go to the superclass. With no toString override here,
 * printing uses the inherited text and does not show these references.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MaxQuantExternalDataTask;

public class MaxQuantExternalDataTaskResult extends ProteinSearchTaskResult<MaxQuantExternalDataTask> {

    public CloudStorageItemReference datacubeRef;
    public CloudStorageItemReference searchResultsRef;
    public CloudStorageItemReference blibCloudRef;

    /**
     * All three references share a type, so their order of datacube, search results, blib must be
     * kept by the caller.
     */
    public MaxQuantExternalDataTaskResult(MaxQuantExternalDataTask maxQuantExternalDataTask, CloudStorageItemReference datacubeRef,
                                          CloudStorageItemReference searchResultsRef, CloudStorageItemReference blibCloudRef,
                                          long duration, long price) {
        super(maxQuantExternalDataTask, duration, price);
        this.datacubeRef = datacubeRef;
        this.searchResultsRef = searchResultsRef;
        this.blibCloudRef = blibCloudRef;
    }

    /**
     * Error form, in which all three references stay null.
     */
    public MaxQuantExternalDataTaskResult(MaxQuantExternalDataTask maxQuantExternalDataTask, long duration, long price, String errorMessage) {
        super(maxQuantExternalDataTask, duration, price, errorMessage);
    }

    public MaxQuantExternalDataTaskResult() {
    }
}
