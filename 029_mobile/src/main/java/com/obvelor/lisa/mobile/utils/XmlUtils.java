package com.obvelor.lisa.mobile.utils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A set of utilities to manipulate and query XML content.
 */
public class XmlUtils {
	/**
	 * Shared zero-length array returned for null input and passed to toArray so an empty result
	 * allocates nothing new; it is never written to.
	 */
	private static final Element[] EMPTY_ELEMENTS = new Element[0];

	/**
	 * Get all children of a parent Element that matches a specific XML qualified
	 * tag (null means any).
	 * 
	 * @param parent
	 *            The parent Element.
	 * @param qname
	 *            The qualified tag name.
	 * @return The list of children Elements.
	 */
	public static Element[] getChildren(Element parent, String qname) {
		if (parent == null) {
			return EMPTY_ELEMENTS;
		}
		// Only direct children are inspected, not deeper descendants.
		return getElements(parent.getChildNodes(), qname);
	}

	/**
	 * Get the Element character data.
	 * 
	 * @param element
	 *            The parent Element.
	 * @return The character data.
	 */
	public static String getCharacterData(Element element) {
		// A null element yields an empty string rather than null, so callers can append or compare
		// without a null check.
		if (element == null) {
			return "";//$NON-NLS-1$
		}
		final StringBuffer buffer = new StringBuffer();
		final NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			final Node node = children.item(i);
			// Covers Text, CDATASection and Comment nodes alike, so comment text is included too.
			if (node instanceof CharacterData) {
				CharacterData child = (CharacterData) node;
				String data = child.getData();
				if (data != null) {
					// Each chunk is trimmed before joining, so "a " and " b" become "ab" with no
					// space between them.
					buffer.append(data.trim());
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Get the first child of a parent Element that matches a specific XML qualified
	 * tag.
	 * 
	 * @param parent
	 *            The parent Element.
	 * @param qname
	 *            The qualified tag name.
	 * @return The first child Elements or null if no child element matches.
	 */
	public static Element getFirstChild(Element parent, String qname) {
		Element[] children = getChildren(parent, qname);
		// The null test is defensive; getChildren returns EMPTY_ELEMENTS for a null parent.
		return (children == null || children.length == 0 ? null
				: children[0]);
	}

	/**
	 * Get all children of a parent Element that matches a specific XML qualified
	 * tag (null means any) and owning the specified attribute (any value).
	 * 
	 * @param parent
	 *            The parent Element.
	 * @param qname
	 *            The qualified tag name.
	 * @param attrName
	 *            The attribute name.
	 * @return The list of children Elements.
	 */
	public static Element[] getChildren(Element parent, String qname,
			String attrName) {
		if (parent == null) {
			return EMPTY_ELEMENTS;
		}
		return getElements(parent.getChildNodes(), qname, attrName);
	}

	/**
	 * Get all children of a parent Element that matches a specific XML qualified
	 * tag (null means any) and owning the specified attribute with the specified
	 * value.
	 * 
	 * @param parent
	 *            The parent Element.
	 * @param qname
	 *            The qualified tag name.
	 * @param attrName
	 *            The attribute name.
	 * @param attrValue
	 *            The attribute value.
	 * @return The list of children Elements.
	 */
	public static Element[] getChildren(Element parent, String qname,
			String attrName, String attrValue) {
		if (parent == null) {
			return EMPTY_ELEMENTS;
		}
		return getElements(parent.getChildNodes(), qname, attrName, attrValue);
	}

	/**
	 * Get all Element nodes among a collection of nodes. Filter on qualified
	 * element name.
	 * 
	 * @param nodes
	 *            The nodes to be inspected.
	 * @param qname
	 *            The qualified tag name.
	 * @return The list of Element.
	 */
	public static Element[] getElements(NodeList nodes, String qname) {
		return getElements(nodes, qname, null, null);
	}

	/**
	 * Get all Element nodes among a collection of nodes. Filter on tag name and
	 * attribute name.
	 * 
	 * @param nodes
	 *            The nodes to be inspected.
	 * @param tag
	 *            The tag name.
	 * @param attributeName
	 *            The attribute name.
	 * @return The list of Element.
	 */
	public static Element[] getElements(NodeList nodes, String tag,
			String attributeName) {
		return getElements(nodes, tag, attributeName, null);
	}

	/**
	 * Get all Element nodes among a collection of nodes. Filter on qualified
	 * element name and attribute value.
	 * 
	 * @param nodes
	 *            The nodes to be inspected.
	 * @param tag
	 *            The tag name.
	 * @param attributeName
	 *            The attribute name.
	 * @param attributeValue
	 *            The attribute value.
	 * @return The list of Element.
	 */
	public static Element[] getElements(NodeList nodes, String tag,
			String attributeName, String attributeValue) {
		if (nodes == null) {
			return EMPTY_ELEMENTS;
		}
		List<Element> acc = new ArrayList<Element>();
		for (int i = 0; i < nodes.getLength(); i++) {
			final Node node = nodes.item(i);
			if (node instanceof Element) {
				final Element element = (Element) node;
				// A null tag skips name filtering, but an empty tag matches nothing because isTag
				// rejects it.
				if (tag != null && !isTag(element, tag)) {
					continue;
				}
				// Presence is checked through the attribute node, so an attribute set to "" still
				// counts as owned.
				if (attributeName != null
						&& element.getAttributeNode(attributeName) == null) {
					continue;
				}
				// Ignored when attributeValue is null; when attributeName is null, getAttribute
				// receives null and the outcome depends on the DOM implementation.
				if (attributeValue != null
						&& !attributeValue.equals(element
								.getAttribute(attributeName))) {
					continue;
				}
				acc.add(element);
			}
		}
		// Passing the zero-length array lets toArray size a new array of the right type; the
		// shared constant itself is never filled.
		return acc.toArray(EMPTY_ELEMENTS);
	}

	/**
	 * Test if the specified XML qualified tag match an element tag.
	 * 
	 * @param element
	 *            The Element to be inspected.
	 * @param qtag
	 *            The qualified tag name.
	 * @return True if there is a match.
	 */
	public static boolean isTag(Element element, String qtag) {

		if (element == null) {
			return false;
		}
		if (StringUtils.isEmpty(qtag)) {
			return false;
		}
		// The local name is tried first so a bare name matches a namespaced element, e.g. "item"
		// matches "ns:item"; it is null for elements built without namespace support.
		if (qtag.equals(element.getLocalName())) {
			return true;
		}
		// The full tag name lets a prefixed query such as "ns:item" match too.
		if (qtag.equals(element.getTagName())) {
			return true;
		}
		return false;
	}
}
