/*
 * Identifies a pipeline by a UUID that is either random or parsed from its string form, which
 * toString returns, so the two round-trip. UUID.fromString throws IllegalArgumentException on a
 * malformed string. TO_ID wraps that parse for Guava transforms.
 */
package com.lanteno.analysis.pipeline;

import com.google.common.base.Function;

import java.util.UUID;

import javax.annotation.Nullable;

public class PipelineId {

	private final UUID uuid;

	public PipelineId() {
		uuid = UUID.randomUUID();
	}

	public PipelineId(String name) {
		uuid = UUID.fromString(name);
	}

	public UUID getUuid() {
		return uuid;
	}

	@Override
	public String toString() {
		return uuid.toString();
	}

	public static final Function<String, PipelineId> TO_ID = new Function<String, PipelineId>() {
		@Nullable
		@Override
		public PipelineId apply(String id) {
			return new PipelineId(id);
		}
	};
}
