/*
 * A value wrapper whose equality and hash are those of its parameter map, so two executions with
 * the same name-value pairs compare equal.
 */
package com.lanteno.analysis.pipeline;

import java.util.Map;

/**
 * Parameter values of one plugin execution, by parameter name.
 */
public class PluginParams {

	private final Map<String, Object> params;

	public PluginParams(Map<String, Object> params) {
		this.params = params;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PluginParams that = (PluginParams) o;
		// A null map equals only another null map and hashes to 0.
		return params != null ? params.equals(that.params) : that.params == null;
	}

	@Override
	public int hashCode() {
		return params != null ? params.hashCode() : 0;
	}

	@Override
	public String toString() {
		return "PluginParams{" + params + '}';
	}
}
