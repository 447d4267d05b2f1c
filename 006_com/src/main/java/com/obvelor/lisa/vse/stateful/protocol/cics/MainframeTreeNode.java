/*
 * Swing tree node for a mainframe hierarchy that tags each node with a NodeType. When
 * childrenPrograms is set, a node reports itself as a non-leaf even with no children, so the tree
 * shows it as expandable. expandedOnce is a flag that callers set and read.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import javax.swing.tree.DefaultMutableTreeNode;

public class MainframeTreeNode extends DefaultMutableTreeNode {

	public enum NodeType {
		None, Root, Program, Region, LPAR, CICSPlex, User
	}

	private NodeType nodeType;

	/**
	 * When true, isLeaf always returns false, whatever the child count.
	 */
	private boolean childrenPrograms;

	private boolean expandedOnce = false;

	public MainframeTreeNode(Object userObject, NodeType nodeType) {
		this(userObject, nodeType, false);
	}

	/**
	 * Both shorter constructors allow children, and the two-argument one leaves childrenPrograms
	 * false.
	 */
	public MainframeTreeNode(Object userObject, NodeType nodeType, boolean areChildrenPrograms) {
		this(userObject, true, nodeType, areChildrenPrograms);
	}

	public MainframeTreeNode(Object userObject, boolean allowsChildren, NodeType nodeType, boolean childrenPrograms) {
		super(userObject, allowsChildren);
		this.nodeType = nodeType;
		this.childrenPrograms = childrenPrograms;
	}

	public boolean isLeaf() {
		// Otherwise DefaultMutableTreeNode decides leafhood from its children.
		if (childrenPrograms)
			return false;
		return super.isLeaf();
	}

	public NodeType getNodeType() {
		return nodeType;
	}

	public boolean childrenArePrograms() {
		return childrenPrograms;
	}

	public boolean hasExpandedOnce() {
		return expandedOnce;
	}

	public void setExpandedOnce(boolean expandedOnce) {
		this.expandedOnce = expandedOnce;
	}

	public boolean isProgram() {
		return nodeType == NodeType.Program;
	}

	public boolean isRegion() {
		return nodeType == NodeType.Region;
	}

	public boolean isLPAR() {
		return nodeType == NodeType.LPAR;
	}

	public boolean isCICSPlex() {
		return nodeType == NodeType.CICSPlex;
	}

	public boolean isUser() {
		return nodeType == NodeType.User;
	}

	/**
	 * LPAR, CICSPlex and User nodes count as groups; Root, Program, Region and None do not.
	 */
	public boolean isGroup() {
		return isLPAR() || isCICSPlex() || isUser();
	}

	@Override
	public String toString() {
		// Defers to DefaultMutableTreeNode, which shows the user object's text.
		return super.toString();
	}
}
