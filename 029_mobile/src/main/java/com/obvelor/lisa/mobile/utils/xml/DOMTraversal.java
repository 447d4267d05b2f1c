/*
 * Iterates, searches and measures W3C DOM trees. NodeIterator steps through a NodeList by index,
 * and ElementIterator wraps it to skip non-element nodes so callers can use for-each over
 * elements; ancestor walks follow getParentNode toward the document element. Iterables built on
 * NodeIterator, ElementIterator and AttrIterator return themselves from iterator(), so each can be
 * looped over only once, and every iterator here rejects remove.
 */
package com.obvelor.lisa.mobile.utils.xml;

import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helper methods for iterating, searching, filtering and testing DOM trees.
 */
public class DOMTraversal {

	/**
	 * Returns an iterable over a NodeList which only returns Elements.
	 */
	public static Iterable<Element> eachNode(final NodeList nodes) {
		return new ElementIterator(nodes);
	}

	/**
	 * Iterates over all Elements in a document.
	 */
	public static Iterable<Element> allElements(final Document doc) {
		// The "*" tag name matches every element of the document, in document order.
		return new ElementIterator(doc.getElementsByTagName("*"));
	}

	/**
	 * Returns an iterable over the children of the parent ignoring non-Element children. The returned iterator does not support remove().
	 */
	public static Iterable<Element> childrenOf(final Node parent) {
		return new ElementIterator(parent.getChildNodes());
	}

	/**
	 * Returns an iterable over the children of the parent node. The returned iterator does not support remove().
	 */
	public static Iterable<Node> nodeChildrenOf(Node parent) {
		return new NodeIterator(parent.getChildNodes());
	}

	public static Iterable<Element> elementsByTagName(final Element parent, String tagName) {
		return new ElementIterator(parent.getElementsByTagName(tagName));
	}

	public static Iterable<Attr> attributesOf(Element e) {
		return new AttrIterator(e);
	}

	public static Iterable<Element> ancestorsOf(final Element descendant) {
		return new Iterable<Element>() {
			public Iterator<Element> iterator() {
				// The walk starts at the parent and stops before the document element, so neither
				// the element itself nor the root is yielded; called on the root, the parent is
				// the Document and the cast fails.
				return descendantToAncestorIter((Element) descendant.getParentNode(), descendant.getOwnerDocument().getDocumentElement());
			}
		};
	}

	public static Iterable<Element> descendantToAncestor(final Element descendant, final Element ancestor) {
		return new Iterable<Element>() {
			public Iterator<Element> iterator() {
				return descendantToAncestorIter(descendant, ancestor);
			}
		};
	}

	/**
	 * Yields descendant first, then each parent, stopping before ancestor, which is never
	 * returned; equal arguments yield nothing. next does not check hasNext.
	 */
	public static Iterator<Element> descendantToAncestorIter(final Element descendant, final Element ancestor) {
		return new Iterator<Element>() {
			Element current = descendant;

			@Override
			public boolean hasNext() {
				return !current.equals(ancestor);
			}

			@Override
			public Element next() {
				Element result = current;
				current = (Element) current.getParentNode();
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove");
			}
		};
	}

	/**
	 * Retourne <tt>vrai</tt> ssi le node est un noeud type element
	 */
	public static boolean isElement(Node node) {
		return (node != null && node.getNodeType() == Node.ELEMENT_NODE);
	}

	/**
	 * Retourne <tt>vrai</tt> ssi le node a des noeuds fils de type element
	 */
	public static boolean hasChildElements(Element node) {
		return childrenOf(node).iterator().hasNext();
	}

	/**
	 * Retourne <tt>vrai</tt> ssi le node a des noeuds fils de type text
	 */
	public static boolean hasTextChildren(Element node) {
		boolean result = false;
		for (Node n : nodeChildrenOf(node)) {
			// The assignment records whether this child is a TEXT_NODE, and the loop stops at the
			// first one; CDATA and other node kinds do not count.
			if (result = (n.getNodeType() == Node.TEXT_NODE)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns false for end-points. Checks if "node" is a child or a descendant to the anscestor. Does NOT check equality. If "false" is
	 * returned ancestor and node are disjoint.
	 * 
	 */
	public static boolean isDescendant(Node ancestor, Node node) {
		// Comparison starts from the parent, so an ancestor equal to node gives false, and the
		// loop ends when the parent is the Document or null.
		while (isElement(node.getParentNode())) {
			node = (Element) node.getParentNode();
			if (ancestor.equals(node)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isRoot(Node node) {
		return node.equals(node.getOwnerDocument().getDocumentElement());
	}

	public static int getDepth(Element element) {
		int depth = 0;
		Element e = element;
		// Counts parent steps to the document element: the root is 0 and its child 1; the element
		// must sit in its document's tree.
		while (!isRoot(e)) {
			depth++;
			e = (Element) e.getParentNode();
		}
		return depth;
	}

	public static int countElements(Element root) {
		int count = 0;

		for (Element child : childrenOf(root)) {
			// Each element child adds itself plus its own descendants, so the root is not counted:
			// a root with two leaf children gives 2.
			count += (1 + countElements(child));
		}
		return count;

	}

	public static String getAttributeOrNull(Element e, String name) {
		// Separates a missing attribute (null) from an empty one, since DOM getAttribute returns
		// "" for both.
		return e.hasAttribute(name) ? e.getAttribute(name) : null;
	}

	public static Element firstAncestorOf(Element descendant, Element from) {
		Element ancestor = from;
		// Climbs from `from` until reaching an element that strictly contains descendant; passing
		// descendant itself returns its parent.
		while (!isDescendant(ancestor, descendant)) {
			ancestor = (Element) ancestor.getParentNode();
		}
		return ancestor;
	}

	public static Element firstChild(Element parent) {
		Iterator<Element> children = childrenOf(parent).iterator();
		if (children.hasNext()) {
			return children.next();
		}
		return null;
	}

	public static Element previousSibling(Element child) {
		Node prev = child.getPreviousSibling();
		Element result = null;
		while (prev != null) {
			if (isElement(prev)) {
				result = (Element) prev;
				break;
			}
			prev = prev.getPreviousSibling();

		}
		return result;
	}

	/**
	 * Returns the distance between two nodes.
	 */
	public static int getDistance(Element from, Element to) {
		if (from.equals(to)) {
			return 0;
		}
		int fromDepth = getDepth(from);
		int toDepth = getDepth(to);
		Element top, bottom;

		// The shallower element becomes top; it climbs until it contains bottom, then bottom
		// climbs to it, each step counted. For siblings A and B, A climbs to the parent (1) and B
		// climbs to it (2), giving 2.
		if (fromDepth <= toDepth) {
			top = from;
			bottom = to;
		} else {
			top = to;
			bottom = from;
		}

		int distance = 0;
		while (!isDescendant(top, bottom)) {
			distance++;
			top = (Element) top.getParentNode();
		}

		while (!top.equals(bottom)) {
			bottom = (Element) bottom.getParentNode();
			distance++;
		}

		return distance;
	}

	public static int distanceToSibling(Element from, Element to) {
		int distance = 0;
		short docPos = to.compareDocumentPosition(from);
		// The FOLLOWING bit means from comes after to, so the walk counts previousSibling steps
		// from the later element back to the earlier one: first and third element children give 2.
		Element end = (docPos & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? to : from;
		Element pos = ((docPos & Node.DOCUMENT_POSITION_FOLLOWING) != 0 ? from : to);
		while (pos != null && !pos.isSameNode(end)) {
			pos = previousSibling(pos);
			distance++;
		}
		return distance;
	}

	public static void logElement(Log logger, Element e) {
		logger.info(e.getNodeName());
		// Logs the tag name, then one tab-indented name = value line per attribute, all at info
		// level.
		for (Attr attr : attributesOf(e)) {
			logger.info("\t" + attr.getName() + " = " + attr.getValue());
		}
	}

	private static class ElementIterator implements Iterator<Element>, Iterable<Element> {
		final NodeIterator nodeIt;
		Element e;

		ElementIterator(NodeList nodes) {
			this(new NodeIterator(nodes));
		}

		ElementIterator(NodeIterator nodeIt) {
			this.nodeIt = nodeIt;
		}

		public Iterator<Element> iterator() {
			return this;
		}

		/**
		 * getNext fills e only when it is empty, so repeated hasNext calls do not skip elements.
		 */
		public boolean hasNext() {
			return getNext() != null;
		}

		/**
		 * Hands back the element buffered by hasNext and clears it; without a preceding hasNext it
		 * returns null.
		 */
		public Element next() {
			Element result = e;
			e = null;
			return result;
		}

		private Element getNext() {
			while (e == null && nodeIt.hasNext()) {
				Node n = nodeIt.next();
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					e = (Element) n;
					break;
				}
			}
			return e;
		}

		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
	}

	private static class AttrIterator implements Iterator<Attr>, Iterable<Attr> {
		final NamedNodeMap attrs;
		private int index = -1;

		AttrIterator(Element e) {
			this.attrs = e.getAttributes();
		}

		public Iterator<Attr> iterator() {
			return this;
		}

		public boolean hasNext() {
			return index + 1 < attrs.getLength();
		}

		public Attr next() {
			return (Attr) attrs.item(++index);
		}

		public void remove() {
			throw new UnsupportedOperationException("remove");
		}

	}

	public static class NodeIterator implements Iterator<Node>, Iterable<Node> {
		private final NodeList nodes;
		private int index = -1;

		NodeIterator(NodeList nodes) {
			this.nodes = nodes;
		}

		public boolean hasNext() {
			// Length is read on each call, so changes to a live NodeList during the loop affect
			// where it ends.
			return index + 1 < nodes.getLength();
		}

		public Node next() {
			return nodes.item(++index);
		}

		public Iterator<Node> iterator() {
			return this;

		}

		public void remove() {
			throw new UnsupportedOperationException("remove");
		}
	}
}
