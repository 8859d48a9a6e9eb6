/*
 * Result of a custom search-engine run holding three cloud references: datacube, search results
 * and a blib file. Task, duration and price go to the superclass. The error constructor leaves all
 * three references null; the success constructor sets them all and passes no message.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.MaxQuantCustomSearchEngineTask;

public class MaxQuantCustomSearchEngineTaskResult extends ProteinSearchTaskResult<MaxQuantCustomSearchEngineTask> {

    public CloudStorageItemReference datacubeRef;
    public CloudStorageItemReference searchResultsRef;
    public CloudStorageItemReference blibCloudRef;

    /**
     * Argument order is datacube, search results, blib, and all three are the same type. A swap
     * would compile and store the references under the wrong names.
     */
    public MaxQuantCustomSearchEngineTaskResult(MaxQuantCustomSearchEngineTask maxQuantCustomSearchEngineTask, CloudStorageItemReference datacubeRef, CloudStorageItemReference searchResultsRef, CloudStorageItemReference blibCloudRef, long duration, long price) {
        super(maxQuantCustomSearchEngineTask, duration, price);
        this.datacubeRef = datacubeRef;
        this.searchResultsRef = searchResultsRef;
        this.blibCloudRef = blibCloudRef;
    }

    public MaxQuantCustomSearchEngineTaskResult() {
    }

    /**
     * Error form, which passes errorMessage up and stores no references.
     */
    public MaxQuantCustomSearchEngineTaskResult(MaxQuantCustomSearchEngineTask maxQuantCustomSearchEngineTask, long duration, long price, String errorMessage) {
        super(maxQuantCustomSearchEngineTask, duration, price, errorMessage);
    }

    @Override
    public String toString() {
        // Lists the three references, then appends the superclass text.
        return "MaxQuantCustomSearchEngineTaskResult{" +
                "datacubeRef=" + datacubeRef +
                ", searchResultsRef=" + searchResultsRef +
                ", blibCloudRef=" + blibCloudRef +
                "} " + super.toString();
    }
}
