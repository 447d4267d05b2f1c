package com.obvelor.util.tree;

import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * Enumeraton which understands a treenode heirarchy.
 *
 */
class NodeEnum implements Enumeration {
	private static Category cat = Category.getInstance("com.obvelor.util.tree.NodeEnum");


	/**
	 * Enum value for finding only siblings.
	 */
	public final static int ENUMMODE_SIBLING = 0;
	
	/**
	 * Enum value for full tree traversal.
	 */
	public final static int ENUMMODE_TREETRAVERSAL = 1;
	
	/**
	 * Enum value for finding children.
	 */
	public final static int ENUMMODE_CHILDREN = 2;
	
	int enumMode = -1;

	/**
	 * False until the first nextElement, which picks the starting node for the mode.
	 */
	boolean readFirstYet = false;
	Node from = null;
	Node next;

	/**
	 * Constructor.
	 * @param from Node to enumerate from.
	 * @param enumMode One of the ENUMMODE_ values.
	 */
	public NodeEnum(Node from, int enumMode) {
		this.from = from;
		this.enumMode = enumMode;
		readFirstYet = false;
	}

	/**
	 * Intercept for base class.
	 * @return True if more items are available.
	 */
	public boolean hasMoreElements() {

		Node tFrom = from;
		Node tNext = next;
		boolean tReadFirstYet = readFirstYet;

		Object test = nextElement();

		from = tFrom;
		next = tNext;
		readFirstYet = tReadFirstYet;

		return (test != null);
	}

	/**
	 * Get the next node in the enumeration.
	 * @return The next node in the enumeration, or null of none.
	 */
	public Object nextElement() {

		switch (enumMode) {

			case ENUMMODE_SIBLING:

				// First call rewinds to the leftmost sibling, which may be from itself. Later
				// calls skip from, so it appears only when it is leftmost.
				if (!readFirstYet) {

					next = from;
					while (true) {
						if (next.prevSibling() == null) {
							break;
						}
						next = next.prevSibling();
					}
				} else if (next == null) {
					// we finished
				} else {
					next = next.nextSibling();
					if (next != null) {
						if (next == from) {
							next = next.nextSibling();
						}
					}
				}
				break;

			case ENUMMODE_TREETRAVERSAL:

				// The start node itself is never returned. The first call yields its first child,
				// or moves on if it has none.
				if (!readFirstYet) {
					next = from;
				}

				if (next.hasChildren()) {

					next = next.getFirstChild();
				} else {

					// With no next sibling, climbs until an ancestor has one. The walk therefore
					// continues past from's subtree into later nodes of the whole tree, and ends
					// at the root.
					if (next.nextSibling() != null) {
						next = next.nextSibling();
					} else {
						Node parent = null;
						while (true) {
							parent = next.getParent();
							if (parent == null) {
								next = null;
								break;
							}
							if (parent.nextSibling() != null) {
								next = parent.nextSibling();
								break;
							}
							next = parent;
						}
					}
				}
				break;

			case ENUMMODE_CHILDREN:

				if (!readFirstYet) {

					next = from.getFirstChild();
				} else if (next == null) {
					// we finished
				} else {
					next = next.nextSibling();
				}
				break;
		}

		readFirstYet = true;

		return next;
	}
}
