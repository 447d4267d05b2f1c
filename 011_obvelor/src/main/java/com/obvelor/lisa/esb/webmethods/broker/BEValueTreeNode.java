/*
 * Passes a two-element name/value array to BETreeNode and stores the caller's type.
 */
package com.obvelor.lisa.esb.webmethods.broker;

public class BEValueTreeNode extends BETreeNode {
	public BEValueTreeNode(String name, Object value, int type) {
		super(new Object[] { name, value });
		this.type = type;
	}
}
