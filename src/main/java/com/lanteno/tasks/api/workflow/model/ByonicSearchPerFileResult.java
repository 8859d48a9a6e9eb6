/*
 * Pairs one MsFunctionFileItem with the cloud storage reference of its result file, so each
 * per-file search result stays tied to the input file it came from.
 */
package com.lanteno.tasks.api.workflow.model;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class ByonicSearchPerFileResult {

    public MsFunctionFileItem fileItem;

    public CloudStorageItemReference byrsltFileRef;

    public ByonicSearchPerFileResult(MsFunctionFileItem fileItem,
            CloudStorageItemReference byrsltFileRef) {
        this.fileItem = fileItem;
        this.byrsltFileRef = byrsltFileRef;
    }

    public ByonicSearchPerFileResult() {
    }
}
