package com.lanteno.analysis.pipeline;

import java.util.Set;

/**
 * Placeholder node for any plugin carrying the given tags; the step chosen for it is its assigned
 * step.
 */
public class PipelineExtensionNode extends PipelineNode {

	private final Set<String> tags;
	/**
	 * Null until setAssignedStep; setting it does not add the step to the children.
	 */
	private PipelineNode assignedStep;

	private PipelineExtensionNode(PipelineNode parentNode, Set<String> tags) {
		super(parentNode);
		this.tags = tags;
	}

	/**
	 * The parent constructor adds the new node to the parent's children.
	 */
	public static PipelineExtensionNode create(PipelineNode parentNode, Set<String> tags) {
		return new PipelineExtensionNode(parentNode, tags);
	}

	@Override
	public Type getType() {
		return Type.EXTENSION;
	}

	public Set<String> getTags() {
		return tags;
	}

	public PipelineNode getAssignedStep() {
		return assignedStep;
	}

	public void setAssignedStep(PipelineNode assignedStep) {
		this.assignedStep = assignedStep;
	}
}
