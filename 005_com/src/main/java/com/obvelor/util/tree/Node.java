package com.obvelor.util.tree;

import com.obvelor.util.ObjectPoolFactory;

import java.util.Enumeration;

import org.apache.log4j.Category;

/**
 * Base tree node class, with parent, child and sibling links
 *
 */
public class Node implements ObjectPoolFactory {
	/**
	 * Logs lookup failures from getPositionInParent at debug level.
	 */
	private static Category cat = Category.getInstance("com.obvelor.util.tree.Node");

	/**
	 * Satisfy ObjectPoolFactory
	 *
	 * @return new Node
	 * @throws Exception
	 * 		Won't normally
	 **/
	public Object makePooledObject() throws Exception {
		return new Node(null);
	}

	/**
	 * Satisfy ObjectPoolFactory
	 *
	 * @param poolObject
	 * 		Item to reset
	 **/
	public void resetForReuse(Object poolObject) {
		((Node)poolObject).reset();
	}


	/**
	 * Constructor
	 */
	public Node() {
		reset();
	}

	/**
	 * Constructor
	 *
	 * @param nodeObject
	 * 		Object to associate with Node
	 */
	public Node(Object nodeObject) {
		reset();
		setNodeData(nodeObject);
	}

	/**
	 * Reset Node, used for pooling
	 */
	public void reset() {
		o = null;
		collapsed = false;
		parent = null;
		firstChild = null;
		next = null;
		previous = null;
	}

	/**
	 * Object to associate with this node
	 *
	 * @param nodeObject
	 * 		Object to associate
	 */
	public void setNodeData(Object nodeObject) {
		o = nodeObject;
	}

	/**
	 * Get object associated with this node, if any
	 *
	 * @return Object associated with this node
	 */
	public Object getNodeObject() {
		return o;
	}

	/**
	 * Determine if this node has children
	 *
	 * @return true for children, else false
	 */
	public boolean hasChildren() {
		return (firstChild != null);
	}

	/**
	 * get parent, if any
	 *
	 * @return null if node is root, or else parent
	 */
	public Node getParent() {
		return parent;
	}

	/**
	 * Return sibling after this
	 *
	 * @return sibling node, or null
	 */
	public Node nextSibling() {
		return next;
	}

	/**
	 * Return sibling before this
	 *
	 * @return sibling node, or null
	 */
	public Node prevSibling() {
		return previous;
	}

	/**
	 * Get first child node
	 *
	 * @return first child node or null if no children
	 */
	public Node getFirstChild() {
		return firstChild;
	}

	/**
	 * Return last child node, linear traverse
	 *
	 * @return last child node, else null if no children
	 */
	public Node getLastChild() {

		Node curr = firstChild;
		if (curr == null) {
			return null;
		}

		while (true) {
			if (curr.next == null) {
				break;
			}
			curr = curr.next;
		}

		return curr;
	}

	/**
	 * Determines this node's index based on child nodes of its parent. 1 for first child, 2 for second, etc.
	 */
	public int getPositionInParent() {
		Node curr = parent.firstChild;
		int count = 0;
		while (curr != null) {
			count++;
			if (curr == this) {
				return count;
			}
			curr = curr.next;
		}
		cat.debug("Whoops, I can't find this node in my parent list.");
		return -1;
	}

	/**
	 * add child node to this node
	 *
	 * @param ch
	 * 		Child node
	 */
	public void addChild(Node ch) {

		ch.parent = this;

		// First child: both sibling links are cleared so no stale links survive from earlier use.
		if (firstChild == null) {
			ch.next = null;
			ch.previous = null;
			firstChild = ch;
		} else {
			Node curr = getLastChild();
			ch.previous = curr;
			curr.next = ch;
			ch.next = null;
		}
	}

	/**
	 * remove child
	 *
	 * @param ch
	 * 		Child to remove
	 */
	public void removeChild(Node ch) {

		if (ch == firstChild) {
			firstChild = firstChild.next;
			if (firstChild != null) {
				firstChild.previous = null;
			}
			return;
		}

		for (Node n = firstChild; n != null; n = n.next) {
			if (n == ch) {
				n.previous.next = n.next;
				if (n.next != null) {
					n.next.previous = n.previous;
				}
				return;
			}
		}
	}

	/**
	 * enumeration of child nodes
	 *
	 * @return enumeration of child nodes
	 */
	public Enumeration children() {
		return new NodeEnum(this, NodeEnum.ENUMMODE_CHILDREN);
	}

	/**
	 * enumeration of siblings
	 *
	 * @return enumeration of sibling nodes
	 */
	public Enumeration siblings() {
		return new NodeEnum(this, NodeEnum.ENUMMODE_SIBLING);
	}

	/**
	 * enumeration of full tree, starting at this node
	 *
	 * @return enumeration of full sub tree
	 */
	public Enumeration treeWalker() {
		return new NodeEnum(this, NodeEnum.ENUMMODE_TREETRAVERSAL);
	}

	/**
	 * Overrides Object.toString();
	 *
	 * @return String description
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(64);
		sb.append("Node with data: " + (o == null ? "n/a" : o.toString()));
		return sb.toString();
	}


	public Object o;

	public Node parent;
	public Node firstChild;
	public Node previous;
	public Node next;
	public boolean collapsed;

}
