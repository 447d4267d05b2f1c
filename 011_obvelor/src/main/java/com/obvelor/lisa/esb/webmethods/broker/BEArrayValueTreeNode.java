/*
 * Builds a value node by passing key, value and type unchanged to BEValueTreeNode.
 */
package com.obvelor.lisa.esb.webmethods.broker;

public class BEArrayValueTreeNode extends BEValueTreeNode {

	public BEArrayValueTreeNode(String key, Object val, int type) {
		super(key, val, type);
	}

}
