/*
 * Holds the result of a per-file Percolator step: a string reference to its results plus a storage
 * reference to an XML file. The error constructor leaves both null. The success constructor takes
 * the two references between the input and the duration, while the error constructor keeps
 * duration and price right after the input.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.PercolatorPerFileTask;

public class PercolatorPerFileTaskResult extends ProteinSearchTaskResult<PercolatorPerFileTask> {

    public String percolatorResultsRef;

    public CloudStorageItemReference percolatorXmlFileRef;

    public PercolatorPerFileTaskResult(PercolatorPerFileTask input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

    public PercolatorPerFileTaskResult() {
    }

    public PercolatorPerFileTaskResult(PercolatorPerFileTask input, String percolatorResultsRef, CloudStorageItemReference percolatorXmlFileRef, long duration, long price) {
        super(input, duration, price);
        this.percolatorResultsRef = percolatorResultsRef;
        this.percolatorXmlFileRef = percolatorXmlFileRef;
    }

    @Override
    public String toString() {
        // Wraps both fields in single quotes, including the storage reference, and appends the
        // superclass text last.
        return "PercolatorPerFileTaskResult{" +
                "percolatorResultsRef='" + percolatorResultsRef + '\'' +
                ", percolatorXmlFileRef='" + percolatorXmlFileRef + '\'' +
                "} " + super.toString();
    }
}
