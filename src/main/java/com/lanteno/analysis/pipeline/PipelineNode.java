/*
 * A tree node whose constructor links it into its parent's children, so building a child is enough
 * to attach it; subclasses supply the node kind.
 */
package com.lanteno.analysis.pipeline;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A node of a pipeline tree. Each node gets an id unique within this JVM.
 */
public abstract class PipelineNode {

	public enum Type {
		EXECUTION, EXTENSION
	}

	private static final AtomicLong ID_SEQUENCE = new AtomicLong();

	/**
	 * incrementAndGet makes the first node's id 1 and keeps ids distinct even when nodes are built
	 * on several threads.
	 */
	private final long id = ID_SEQUENCE.incrementAndGet();
	private final List<PipelineNode> children = Lists.newArrayList();
	private PipelineNode parent;
	private String name;

	protected PipelineNode(PipelineNode parent) {
		this.parent = parent;
		if (parent != null) {
			parent.getChildren().add(this);
		}
	}

	public abstract Type getType();

	public long getId() {
		return id;
	}

	public PipelineNode getParent() {
		return parent;
	}

	/**
	 * Only this reference changes; the children lists of the old and new parents are not updated.
	 */
	public void setParent(PipelineNode parent) {
		this.parent = parent;
	}

	public List<PipelineNode> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
