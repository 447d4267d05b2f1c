/*
 * Builds a node from name plus two empty strings, fixing type at 130.
 */
package com.obvelor.lisa.esb.webmethods.broker;

public class BEStructTreeNode extends BETreeNode {

	public BEStructTreeNode(String name) {
		super(new Object[] { name, "", "" });
		this.type = 130;
	}
}
