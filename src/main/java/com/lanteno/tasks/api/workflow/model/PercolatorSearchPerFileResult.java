/*
 * Records the outputs for one MsFunctionFileItem: cloud references to the results file, to the
 * percolator input file and to msScanNumberToIndexRef.
 */
package com.lanteno.tasks.api.workflow.model;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;

public class PercolatorSearchPerFileResult {

    public PercolatorSearchPerFileResult(CloudStorageItemReference resultsFileRef,
                                         CloudStorageItemReference percolatorInputFileRef,
                                         MsFunctionFileItem fileItem,
                                         CloudStorageItemReference msScanNumberToIndexRef) {
        // The constructor takes the results file reference first and the percolator input
        // reference second, the reverse of the field order, so positional callers must follow the
        // parameter list.
        this.resultsFileRef = resultsFileRef;
        this.fileItem = fileItem;
        this.percolatorInputFileRef = percolatorInputFileRef;
        this.msScanNumberToIndexRef = msScanNumberToIndexRef;
    }

    PercolatorSearchPerFileResult() {
    }

    public CloudStorageItemReference percolatorInputFileRef;

    public CloudStorageItemReference resultsFileRef;

    public CloudStorageItemReference msScanNumberToIndexRef;

    public MsFunctionFileItem fileItem;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("percolatorInputFileRef", percolatorInputFileRef)
                .add("resultsFileRef", resultsFileRef)
                .add("msScanNumberToIndexRef", msScanNumberToIndexRef)
                .add("fileItem", fileItem)
                .toString();
    }
}
