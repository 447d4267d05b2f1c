package com.obvelor.lisa.esb.webmethods.broker;

import com.garvarix.asc.treetable.TreeTableNode;

/**
 * abstract parent Node of the broker event tree; type is the broker field type code
 *
 */
public abstract class BETreeNode extends TreeTableNode {
	protected int type;

	/**
	 * Each subclass passes its column values to TreeTableNode: index 0 is the name, 1 the value.
	 */
	public BETreeNode(Object[] objects) {
		super(objects);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * The name column of a root node is the event type name.
	 */
	public String getTypeName() {
		Object name = getValueAt(0);
		return name == null ? null : name.toString();
	}
}
