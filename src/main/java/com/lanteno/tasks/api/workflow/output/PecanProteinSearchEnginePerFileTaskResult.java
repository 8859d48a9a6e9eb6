/*
 * Holds the outcome of one per-file search step whose input is a ProteinSearchEnginePerFileTask.
 * It adds five storage references to what the shared result hierarchy carries. A failed run is
 * built through the constructor that takes an error message, and that constructor leaves every
 * reference null. A successful run passes all five references and no message. The no-argument
 * constructor leaves everything unset.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;

public class PecanProteinSearchEnginePerFileTaskResult extends ProteinSearchEnginePerFileTaskResult<ProteinSearchEnginePerFileTask> {

    /**
     * Reference to the Percolator input file; it is null when the error constructor or the
     * no-argument constructor built the object.
     */
    public CloudStorageItemReference percolatorInputFileRef;

    public CloudStorageItemReference percolatorOutputFileRef;

    public CloudStorageItemReference processedPercolatorInputFileRef;

    public CloudStorageItemReference processedPercolatorOutputFileRef;

    public CloudStorageItemReference inputDiaFileRef;

    public PecanProteinSearchEnginePerFileTaskResult() {
    }

    public PecanProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    /**
     * Success constructor: duration and price go to the superclass without an error message, then
     * the five references are stored as given, with no null checks.
     */
    public PecanProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, long duration, long price, CloudStorageItemReference percolatorInputFileRef, CloudStorageItemReference percolatorOutputFileRef, CloudStorageItemReference processedPercolatorInputFileRef, CloudStorageItemReference processedPercolatorOutputFileRef, CloudStorageItemReference inputDiaFileRef) {
        super(input, duration, price);
        this.percolatorInputFileRef = percolatorInputFileRef;
        this.percolatorOutputFileRef = percolatorOutputFileRef;
        this.processedPercolatorInputFileRef = processedPercolatorInputFileRef;
        this.processedPercolatorOutputFileRef = processedPercolatorOutputFileRef;
        this.inputDiaFileRef = inputDiaFileRef;
    }

    @Override
    public String toString() {
        // Lists the five references first and appends the superclass text after the closing brace,
        // so inherited state shows at the end.
        return "PecanProteinSearchEnginePerFileTaskResult{" +
                "percolatorInputFileRef=" + percolatorInputFileRef +
                ", percolatorOutputFileRef=" + percolatorOutputFileRef +
                ", processedPercolatorInputFileRef=" + processedPercolatorInputFileRef +
                ", processedPercolatorOutputFileRef=" + processedPercolatorOutputFileRef +
                ", inputDiaFileRef=" + inputDiaFileRef +
                "} " + super.toString();
    }
}
