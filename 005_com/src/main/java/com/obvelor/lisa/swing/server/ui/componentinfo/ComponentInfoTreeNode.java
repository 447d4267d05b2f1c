/*
 * A tree node holding a ComponentInfo as its user object, or a fixed label for the root. Equality
 * follows the ComponentInfo, so nodes for equal components compare equal wherever they sit, and
 * any two nodes without a ComponentInfo compare equal. isNodeChild relies on that equality rather
 * than object identity.
 */
package com.obvelor.lisa.swing.server.ui.componentinfo;

import com.obvelor.lisa.swing.common.ComponentInfo;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class ComponentInfoTreeNode extends DefaultMutableTreeNode {
	private static final String ROOT_NODE_USER_OBJECT = "Components";

	public ComponentInfoTreeNode(ComponentInfo componentInfo) {
		super(componentInfo);
	}

	public ComponentInfoTreeNode() {
		super(ROOT_NODE_USER_OBJECT);
	}

	/**
	 * Gives null for the root, whose user object is the label string.
	 */
	public ComponentInfo getComponentInfo() {
		if (this.getUserObject() instanceof ComponentInfo) {
			return (ComponentInfo)this.getUserObject();
		}
		else {
			return null;
		}
	}

	/**
	 * Two nodes are equal when neither has a ComponentInfo or when their ComponentInfo objects are
	 * equal; tree position is ignored.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ComponentInfoTreeNode) {
			ComponentInfoTreeNode another = (ComponentInfoTreeNode)obj;
			if (this.getComponentInfo() == null && another.getComponentInfo() == null) {
				return true;
			}
			else if (this.getComponentInfo() != null && another.getComponentInfo() != null) {
				boolean retval = another.getComponentInfo().equals(this.getComponentInfo());
				return retval;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}

	public int hashCode() {
		// Nodes with a ComponentInfo take its hash; the root falls back to the inherited hash.
		return (this.getComponentInfo() == null) ? super.hashCode() : this.getComponentInfo().hashCode();
	}

	/**
	 * Scans the direct children with equals, so a different node object for an equal ComponentInfo
	 * counts as a child; a null node or a node without children gives false.
	 */
	public boolean isNodeChild(TreeNode aNode) {
		boolean retval;
		if (aNode == null) {
			retval = false;
		}
		else {
			if (this.getChildCount() == 0) {
				retval = false;
			}
			else {
				retval = false;
				for (int i = 0; i < this.getChildCount(); i++) {
					TreeNode childNode = this.getChildAt(i);
					if (childNode.equals(aNode)) {
						retval = true;
						break;
					}
				}
			}
		}
		return retval;
	}

}
