/*
 * Per-file Comet search result built on ProteinSearchEnginePerFileTaskResult. The success
 * constructor records cloud references to the SQT output, the decoy SQT output, the percolator
 * input file and the parameters file; the failure constructor records an error message and leaves
 * all four null. Duration and price pass to the parent in both forms.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;

public class CometProteinSearchEnginePerFileTaskResult extends ProteinSearchEnginePerFileTaskResult<ProteinSearchEnginePerFileTask> {

    public CloudStorageItemReference decoySqtFileRef;
    public CloudStorageItemReference sqtFileRef;
    public CloudStorageItemReference percolatorInputFileRef;

    public CloudStorageItemReference paramsFileRef;


    /**
     * The sqt reference comes before the decoy one here, the reverse of the field order; both
     * share one type, so passing them in the wrong order would store them swapped without any
     * compile error.
     */
    public CometProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, CloudStorageItemReference sqtFileRef,
                                                     CloudStorageItemReference decoySqtFileRef, CloudStorageItemReference percolatorInputFileRef,
                                                     CloudStorageItemReference paramsFileRef, long duration, long price) {
        super(input, duration, price);
        this.sqtFileRef = sqtFileRef;
        this.decoySqtFileRef = decoySqtFileRef;
        this.percolatorInputFileRef = percolatorInputFileRef;
        this.paramsFileRef = paramsFileRef;
    }

    public CometProteinSearchEnginePerFileTaskResult() {
    }

    public CometProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    @Override
    public String toString() {
        return "CometProteinSearchEnginePerFileTaskResult{" +
                "decoySqtFileRef=" + decoySqtFileRef +
                ", sqtFileRef=" + sqtFileRef +
                ", percolatorInputFileRef=" + percolatorInputFileRef +
                ", paramsFileRef=" + paramsFileRef +
                "} " + super.toString();
    }
}
