/*
 * Stores a result as an opaque string, set by the constructor or the setter. Nothing here parses
 * the string, so its format is decided where it is written and read.
 */
package com.lanteno.tasks.api.workflow.output;

/**
 * Keep serialized version of ChroExtractionResult.
 */
public class RawChroExtractionResult {
	private String serializedChroExtractionResult;

	public RawChroExtractionResult(String serializedChroExtractionResult) {
		this.serializedChroExtractionResult = serializedChroExtractionResult;
	}

	//required for deserialization
	@SuppressWarnings("unused")
	RawChroExtractionResult() {
	}

	public String getSerializedChroExtractionResult() {
		return serializedChroExtractionResult;
	}

	@SuppressWarnings("unused")
	public void setSerializedChroExtractionResult(String serializedChroExtractionResult) {
		this.serializedChroExtractionResult = serializedChroExtractionResult;
	}
}
