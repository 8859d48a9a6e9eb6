/*
 * Edits and queries pipeline trees, whose nodes hold a parent link and a mutable child list; edits
 * rewire both of these together. Some removals match nodes by id and others by equals. A node that
 * is moved or added goes to the end of its parent's list, not to its old position. Clones are
 * detached copies without children, and getPipelineExecutionNode unwraps extension nodes down to
 * the execution step they hold.
 */
package com.lanteno.analysis.pipeline;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

import static com.google.common.base.Preconditions.checkNotNull;

public class PipelineNodeOperations {
	/**
	 * Puts insertedNode where childNode was under childNode's parent, appended at the end of that
	 * list. childNode becomes its first child, followed by insertedNode's previous children. With
	 * no parent, insertedNode's own parent is left as it was.
	 */
	public static void insertBefore(PipelineNode insertedNode, PipelineNode childNode) {
		checkNotNull(insertedNode);
		checkNotNull(childNode);
		PipelineNode parentNode = childNode.getParent();
		List<PipelineNode> insertedChild = Lists.newArrayList(insertedNode.getChildren());
		// The old children are saved and then cleared so that childNode can be placed ahead of
		// them.
		insertedNode.getChildren().clear();
		if (parentNode != null) {
			parentNode.getChildren().remove(childNode);
			parentNode.getChildren().add(insertedNode);
			insertedNode.setParent(parentNode);
		}
		childNode.setParent(insertedNode);
		insertedNode.getChildren().add(childNode);
		insertedNode.getChildren().addAll(insertedChild);
	}

	public static void addAfter(PipelineNode insertedNode, PipelineNode parentNode) {
		checkNotNull(insertedNode);
		checkNotNull(parentNode);
		parentNode.getChildren().add(insertedNode);
		insertedNode.setParent(parentNode);
	}

	/**
	 * Detaches a node with its whole subtree. The parent drops it by equals, and the node loses
	 * its parent and its child list, while the former children still point to it.
	 */
	public static void removeSub(PipelineNode removedNode) {
		checkNotNull(removedNode);

		PipelineNode parent = removedNode.getParent();
		if (parent != null) {
			parent.getChildren().remove(removedNode);
		}
		removedNode.setParent(null);
		removedNode.getChildren().clear();
	}

	/**
	 * Removes only this node. Its children are appended in order to the end of the parent's list,
	 * then the node is dropped from the parent by id. Returns the first former child, or null if
	 * there were none. Without a parent the children become roots, and the removed node keeps its
	 * own links.
	 */
	public static PipelineNode remove(PipelineNode removedNode) {
		checkNotNull(removedNode);
		List<PipelineNode> children = removedNode.getChildren();
		PipelineNode returnedChild = children.isEmpty() ? null : children.get(0);
		PipelineNode parentNode = removedNode.getParent();
		for (PipelineNode node : children) {
			node.setParent(parentNode);
			if (parentNode != null) {
				parentNode.getChildren().add(node);
			}
		}
		if (parentNode != null) {
			removeById(parentNode.getChildren(), removedNode);
		}
		return returnedChild;
	}

	/**
	 * Depth-first search in preorder that returns the first node with the given id, or null.
	 */
	public static PipelineNode getNodeById(long id, PipelineNode rootNode) {
		checkNotNull(rootNode);
		if (rootNode.getId() == id) {
			return rootNode;
		}
		for (PipelineNode node : rootNode.getChildren()) {
			PipelineNode result = getNodeById(id, node);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/**
	 * Copies only plugin, params and name into a new detached node; result references, saved name,
	 * the save flag and children are not carried over.
	 */
	public static PipelineExecutionNode clone(PipelineExecutionNode node) {
		PipelineExecutionNode pipelineNode = PipelineNodeFactory.create(node.getPlugin(), node.getParams());
		pipelineNode.setName(node.getName());
		return pipelineNode;
	}

	public static PipelineExtensionNode clone(PipelineExtensionNode node) {
		PipelineExtensionNode result = PipelineExtensionNode.create(null, node.getTags());
		result.setAssignedStep(clone(node.getAssignedStep()));
		result.setName(node.getName());
		return result;
	}

	/**
	 * Returns null for null input or for a node of any type other than execution or extension.
	 */
	public static PipelineNode clone(PipelineNode node) {
		PipelineNode result = null;
		if (node != null) {
			if (node.getType() == PipelineNode.Type.EXECUTION) {
				result = clone((PipelineExecutionNode) node);
			}
			if (node.getType() == PipelineNode.Type.EXTENSION) {
				result = clone((PipelineExtensionNode) node);
			}
		}
		return result;
	}

	public static PipelineNode getRoot(PipelineNode node) {
		PipelineNode parent = node.getParent();

		if (parent != null) {
			return getRoot(parent);
		} else {
			return node;
		}
	}

	/**
	 * Puts newNode in oldNode's place, appended at the end of the parent's list, and moves
	 * oldNode's children under it; newNode's previous children are dropped. oldNode keeps its
	 * parent and child links, so it must not be reused in the tree.
	 */
	public static void swap(PipelineNode oldNode, PipelineNode newNode) {
		PipelineNode parent = oldNode.getParent();

		if (parent != null) {
			removeById(parent.getChildren(), oldNode);
			parent.getChildren().add(newNode);
		}

		newNode.setParent(parent);
		newNode.getChildren().clear();
		newNode.getChildren().addAll(oldNode.getChildren());

		for (PipelineNode child : newNode.getChildren()) {
			child.setParent(newNode);
		}
	}

	/**
	 * Removes every node whose id equals the given node's id, regardless of equals.
	 */
	private static void removeById(List<PipelineNode> pipelineNodes, final PipelineNode pipelineNode) {
		Iterables.removeIf(pipelineNodes, new Predicate<PipelineNode>() {
			@Override
			public boolean apply(PipelineNode input) {
				return input.getId() == pipelineNode.getId();
			}
		});
	}

	/**
	 * Follows extension nodes through their assigned step until an execution node is found;
	 * returns null for null input, a missing step or any other type.
	 */
	public static PipelineExecutionNode getPipelineExecutionNode(PipelineNode node) {
		if (node == null) {
			return null;
		}

		if (node.getType() == PipelineNode.Type.EXECUTION) {
			return (PipelineExecutionNode) node;
		}

		if (node.getType() == PipelineNode.Type.EXTENSION) {
			return getPipelineExecutionNode(((PipelineExtensionNode) node).getAssignedStep());
		}

		return null;
	}
}
