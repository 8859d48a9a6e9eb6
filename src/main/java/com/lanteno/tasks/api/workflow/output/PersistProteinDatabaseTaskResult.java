/*
 * Holds the result of a step that persists a protein database. It adds no fields, only
 * constructors that forward input, duration, price and, on failure, an error message to
 * ProteinSearchTaskResult.
 */
package com.lanteno.tasks.api.workflow.output;

import com.lanteno.tasks.api.workflow.input.PersistProteinDatabaseTask;

public class PersistProteinDatabaseTaskResult extends ProteinSearchTaskResult<PersistProteinDatabaseTask> {

	public PersistProteinDatabaseTaskResult(PersistProteinDatabaseTask input, long duration, long price, String errorMessage) {
		super(input, duration, price, errorMessage);
	}

	public PersistProteinDatabaseTaskResult() {
    }

	public PersistProteinDatabaseTaskResult(PersistProteinDatabaseTask input, long duration, long price) {
		super(input, duration, price);
	}
}
