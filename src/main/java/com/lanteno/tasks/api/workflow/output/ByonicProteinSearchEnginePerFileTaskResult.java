/*
 * Per-file Byonic result extending ProteinSearchEnginePerFileTaskResult, typed on the general
 * ProteinSearchEnginePerFileTask. Success stores cloud references to the byrslt output and the
 * parameters file; failure stores an error message and leaves both null. Duration and price go to
 * the parent in both forms.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ProteinSearchEnginePerFileTask;

public class ByonicProteinSearchEnginePerFileTaskResult extends ProteinSearchEnginePerFileTaskResult<ProteinSearchEnginePerFileTask> {

    public CloudStorageItemReference byrsltFileRef;
    public CloudStorageItemReference byParamsRef;

    @SuppressWarnings("unused")
    public ByonicProteinSearchEnginePerFileTaskResult() {
    }

    public ByonicProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public ByonicProteinSearchEnginePerFileTaskResult(ProteinSearchEnginePerFileTask input, long duration, long price,
                                                      CloudStorageItemReference byrsltFileRef, CloudStorageItemReference byParamsRef) {
        super(input, duration, price);
        this.byrsltFileRef = byrsltFileRef;
        this.byParamsRef = byParamsRef;
    }

    /**
     * Prints the two references, then the parent's string after the closing brace.
     */
    @Override
    public String toString() {

        return "ByonicProteinSearchEnginePerFileTaskResult{" +
                "byrsltFileRef=" + byrsltFileRef +
                ", byParamsRef=" + byParamsRef +
                "} " + super.toString();

    }
}
