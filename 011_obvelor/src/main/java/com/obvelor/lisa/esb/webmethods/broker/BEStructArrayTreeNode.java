/*
 * Builds a node from key plus two empty strings, storing the caller's type.
 */
package com.obvelor.lisa.esb.webmethods.broker;

public class BEStructArrayTreeNode extends BETreeNode {

	public BEStructArrayTreeNode(String key, int type) {
		super(new Object[] { key, "", "" });
		this.type = type;
	}
}
