package com.obvelor.lisa.esb.webmethods.iserver;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node for an element of the server namespace, with its full name and node type.
 */
public class ISNode extends DefaultMutableTreeNode {

	/**
	 * Service types that can be invoked.
	 */
	protected static final String[] supportedServiceTypes = { ISCommunicationUtils.SERVICE_TYPE_FLOW, ISCommunicationUtils.SERVICE_TYPE_JAVA };

	protected boolean overrideShow = false;
	protected boolean show = true;

	private String name;
	private String type;

	public ISNode(String name, String type) {
		super(name);
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * Determines whether or not to show this node: shown unless the show property is overridden
	 * @return whether the node is shown
	 */
	public boolean show() {
		if (overrideShow)
			return show;
		return true;
	}

	/**
	 * Overrides what show() returns.
	 */
	public void setShow(boolean show) {
		this.overrideShow = true;
		this.show = show;
	}
}
