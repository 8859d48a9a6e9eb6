/*
 * Holds the result of generating search input files, generic over the generator task type, as one
 * storage reference to an MS2 scan-number-to-index map. The error constructor leaves that
 * reference null. The success constructor takes the reference right after the input, before
 * duration and price.
 */
package com.lanteno.tasks.api.workflow.output;

import com.google.common.base.MoreObjects;
import com.lanteno.analysis.storage.cloud.CloudStorageItemReference;
import com.lanteno.tasks.api.workflow.input.ProteinSearchInputFileGeneratorTask;

public class ProteinSearchInputFileGeneratorTaskResult<TASK extends ProteinSearchInputFileGeneratorTask> extends ProteinSearchTaskResult<TASK> {

    public CloudStorageItemReference ms2ScanNumberToIndexMapRef;

    //for deserialization
    ProteinSearchInputFileGeneratorTaskResult() {
    }

    public ProteinSearchInputFileGeneratorTaskResult(TASK input, long duration, long price, String errorMessage) {
        super(input, duration, price, errorMessage);
    }

	public ProteinSearchInputFileGeneratorTaskResult(TASK input, CloudStorageItemReference ms2ScanNumberToIndexMapRef, long duration, long price) {
		super(input, duration, price);
		this.ms2ScanNumberToIndexMapRef = ms2ScanNumberToIndexMapRef;
	}

	@Override
	public String toString() {
		// Nests the superclass text under the key "parent" instead of appending it after the
		// fields.
		return MoreObjects.toStringHelper(this)
				.add("ms2ScanNumberToIndexMapRef", ms2ScanNumberToIndexMapRef)
				.add("parent", super.toString())
				.toString();
	}
}
