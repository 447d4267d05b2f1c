/*
 * Abstract base for this package's tree-table nodes; each constructor hands its row values
 * unchanged to TreeTableNode.
 */
package com.obvelor.lisa.esb.webmethods.idata;

import com.garvarix.asc.treetable.TreeTableNode;

import java.util.List;

/**
 * abstract parent Node
 *
 */
public abstract class IDataTreeNode extends TreeTableNode {
	public IDataTreeNode(List list) {
		super(list);
	}

	public IDataTreeNode(Object[] objects) {
		super(objects);
	}
}
