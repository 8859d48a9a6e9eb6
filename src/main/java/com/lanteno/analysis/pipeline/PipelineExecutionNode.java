/*
 * Pipeline tree node that runs one plugin with fixed parameters. After running it can hold
 * references to its result cube and any extra content, along with a saved name and a
 * save-on-processing flag. Instances come only from create, which rejects a null plugin or null
 * params. The result fields stay null until set, and hasResult reports whether the main one is
 * set.
 */
package com.lanteno.analysis.pipeline;

import com.lanteno.analysis.datacube.api.DataCubeReference;
import com.lanteno.analysis.pipeline.plugin.PluginDescription;

public class PipelineExecutionNode extends PipelineNode {

	private final PluginDescription plugin;
	private final PluginParams params;
	private DataCubeReference dataCubeReference;
	private DataCubeReference extraContentReference;
	private String savedName;
	private boolean saveWhenProcessed;

	/**
	 * Private so that creation goes through create; parentNode may be null, which is what
	 * PipelineNodeFactory passes for a detached node.
	 */
	private PipelineExecutionNode(PipelineNode parentNode, PluginDescription plugin, PluginParams params) {
		super(parentNode);
		if (plugin == null || params == null) {
			throw new IllegalArgumentException("Parameters cannot be null");
		}
		this.plugin = plugin;
		this.params = params;
	}

	public static PipelineExecutionNode create(PipelineNode parentNode, PluginDescription plugin, PluginParams params) {
		return new PipelineExecutionNode(parentNode, plugin, params);
	}

	@Override
	public Type getType() {
		return Type.EXECUTION;
	}

	public PluginDescription getPlugin() {
		return plugin;
	}

	public PluginParams getParams() {
		return params;
	}

	public boolean hasResult() {
		return dataCubeReference != null;
	}

	public DataCubeReference getDataCubeReference() {
		return dataCubeReference;
	}

	public void setDataCubeReference(DataCubeReference dataCubeReference) {
		this.dataCubeReference = dataCubeReference;
	}

	public DataCubeReference getExtraContentReference() {
		return extraContentReference;
	}

	public void setExtraContentReference(DataCubeReference extraContentReference) {
		this.extraContentReference = extraContentReference;
	}

	public String getSavedName() {
		return savedName;
	}

	public void setSavedName(String savedName) {
		this.savedName = savedName;
	}

	public boolean isSaveWhenProcessed() {
		return saveWhenProcessed;
	}

	public void setSaveWhenProcessed(boolean saveWhenProcessed) {
		this.saveWhenProcessed = saveWhenProcessed;
	}

	@Override
	public String toString() {
		return "PipelineExecutionNode{" +
				"plugin=" + plugin +
				", params=" + params +
				", dataCubeReference=" + dataCubeReference +
				'}';
	}

	/**
	 * Adds plugin, params and the result reference to the parent class's check. Extra content,
	 * saved name and the save flag are ignored, so nodes that differ only in those are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass())
			return false;

		if (!super.equals(o))
			return false;

		PipelineExecutionNode that = (PipelineExecutionNode) o;

		if (dataCubeReference != null ? !dataCubeReference.equals(that.dataCubeReference) : that.dataCubeReference != null)
			return false;

		if (params != null ? !params.equals(that.params) : that.params != null)
			return false;

		if (plugin != null ? !plugin.equals(that.plugin) : that.plugin != null)
			return false;

		return true;
	}

	/**
	 * Hashes the same three fields as equals, on top of the parent hash. Because dataCubeReference
	 * is among them, setting it changes the hash, so the node must not sit in a hash-based
	 * collection while its result is assigned.
	 */
	@Override
	public int hashCode() {
		int HASH_CODE_MULTIPLIER = 31;
		int result = super.hashCode();
		result = HASH_CODE_MULTIPLIER * result + (plugin != null ? plugin.hashCode() : 0);
		result = HASH_CODE_MULTIPLIER * result + (params != null ? params.hashCode() : 0);
		result = HASH_CODE_MULTIPLIER * result + (dataCubeReference != null ? dataCubeReference.hashCode() : 0);
		return result;
	}
}
