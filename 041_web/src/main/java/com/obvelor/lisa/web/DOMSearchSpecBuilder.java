package com.obvelor.lisa.web;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Build DOM search specs for a particular element in a particular tree.
 * Basically if you give it the top of the doc tree and an offset node, it'll
 * build a DOMSearchEngine search spec string.
 * 
 * <br>
 * 
 * This is tricky, and likely won't work 100%, so a couple of simple rules:
 * <li>Look for just doc root, return its nodename
 * <li>Look for something with id, return key & nodename
 * <li>Look for something with name, return key & nodename
 * <li>Look for direct descendent of div, form, span etc return desc key &
 * implied key via nodename
 * <li>Raw ordinal of nodename.
 * 
 */
public class DOMSearchSpecBuilder {
	/** log for dbg */
	protected static Logger log = LoggerFactory.getLogger(DOMSearchSpecBuilder.class);

	static @NonNls
	private String[] PARENTS = { "div", "span", "form", "table" };

	/**
	 * Build a spec that can reference the given <code>n</code> node from
	 * within the <code>top</code> doc tree
	 * 
	 * @param top
	 *            top of the document to start search from
	 * @param n
	 *            offset node to return
	 * @return a search spec that will execute a lookup to n from top
	 */
	public static String buildSpec(Element top, Node n) {
		DOMSearchSpecBuilder ds = new DOMSearchSpecBuilder(top, n, false);
		return ds.getSpec();
	}

	/**
	 * Build a spec that can reference the given <code>n</code> node from
	 * within the <code>top</code> doc tree
	 * 
	 * @param top
	 *            top of the document to start search from
	 * @param n
	 *            offset node to return
	 * @param forceOrdinalOnly
	 *            do not attempt to build assisted ID specs; only an ordinal
	 *            spec is built.
	 * @return a search spec that will execute a lookup to n from top
	 */
	public static String buildSpec(Element top, Node n, boolean forceOrdinalOnly) {
		DOMSearchSpecBuilder ds = new DOMSearchSpecBuilder(top, n, forceOrdinalOnly);
		return ds.getSpec();
	}

	//
	// Local bits
	//

	private Element top;
	private Node n;
	private String spec;
	private boolean forceOrdinalOnly;

	/**
	 * CTOR
	 * 
	 * @param top
	 * @param n
	 * @param forceOrdinalOnly
	 */
	protected DOMSearchSpecBuilder(Element top, Node n, boolean forceOrdinalOnly) {
		this.top = top;
		this.forceOrdinalOnly = forceOrdinalOnly;

		// Move from text nodes to element. We'll not succeed in it's parent, but
		// it almost certainly will be at a similar ordinal.
		if (n != null && StrUtil.safeString(n.getNodeName()).startsWith("#")) {
			// Text, comment and other "#"-named nodes carry no attributes, so the spec is built
			// for their parent element; a null node is kept as is and fails later in getSpec.
			n = n.getParentNode();
		}
		this.n = n;
	}

	/**
	 * Attempt to find the spec.
	 * Subsequent mutiple calls to this return the cached result.
	 * 
	 * @return a spec for this path
	 */
	protected String getSpec() {
		// The result is cached, so the spec is computed once per builder even if getSpec is called
		// again.
		if (spec != null) {
			return spec;
		}

		// Strategies run in order (root, unique id, unique name, known parent) and the first
		// non-null one wins; forceOrdinalOnly skips them all.
		if (!forceOrdinalOnly) {
			if (top.equals(n)) {
				spec = top.getNodeName();
			}

			if (spec == null) {
				spec = tryIdOrName("id");
			}
			if (spec == null) {
				spec = tryIdOrName("name");
			}
			if (spec == null) {
				// PARENTS order sets priority: a div ancestor is preferred over a span, form or
				// table one.
				for (int i = 0; (spec == null) && (i < PARENTS.length); i++) {
					spec = tryGoodDaddy(PARENTS[i]);
					if (spec != null)
						break;
				}
			}
		}
		// OK let's try ordinal as the very last fail.

		if (spec == null)
			spec = ordinal(top, n);
		return spec;
	}

	/**
	 * Get an ordinal ("nodename[3]") type spec for the given node with in the
	 * top tree
	 */
	private String ordinal(Element top, Node n) {
		// Document-order list of every element under top with the same tag name, so the index is
		// relative to top, not to n's parent.
		NodeList nl = top.getElementsByTagName(n.getNodeName());

		int i = 0;
		while (true) {
			Node ch = nl.item(i);
			// Reaching the end means n is not under top; i then equals the list length, which
			// gives an index that matches no node.
			if (ch == null) {
				if (log.isDebugEnabled())
					log.error("Unexpected parsing error on document: child not found in parent");
				// Error - bail
				break;
			}
			if (ch.equals(n)) {
				break;
			}
			i++;
		}

		// For example, the third "a" element under top gives "a[2]", since the index starts at
		// zero.
		return n.getNodeName() + "[" + i + "]";
	}

	/**
	 * Try to climb the tag chain and identify a parent
	 */
	private String tryGoodDaddy(String ptag) {
		// Walks upward from n; reaching top or the document root ends the search with no match.
		Node p = n;
		while (true) {
			p = p.getParentNode();
			if ((p == null) || p.equals(top)) {
				p = null;
				break;
			}
			if (ptag.equalsIgnoreCase(p.getNodeName()))
				break;
		}

		if (p == null)
			return null;

		// Builds a two-part spec, "pathToParent.pathFromParent", by recursing with the parent as
		// the new top; the inner call may itself nest further.
		String todad = DOMSearchSpecBuilder.buildSpec(top, p);
		String fromdad = DOMSearchSpecBuilder.buildSpec((Element) p, n);
		return todad + "." + fromdad;
	}

	/**
	 * Try to build a spec based on a given key, be it id or name
	 */
	private String tryIdOrName(String key) {
		String value = getNodeAttributeValue(n, key);
		if (value == null)
			return null;
		// An id or name is used only if no other element with the same tag under top has the same
		// value, so the spec resolves to one node.
		boolean keyvalunique = isUnique(key, value);
		if (!keyvalunique)
			return null;

		value = escapeToken(value);
		// For example, an input with name inputkey gives input[name="inputkey"].
		String spec = "" + n.getNodeName() + "[" + key + "=\"" + value + "\"]";
		return spec;
	}

	/**
	 * True unless more than one node with the same tag name carries this
	 * key/value pair
	 */
	private boolean isUnique(String key, String value) {
		// Only a second match returns false; a value found once, or not at all, counts as unique.
		boolean foundyet = false;

		NodeList nl = top.getElementsByTagName(n.getNodeName());
		int count = nl.getLength();
		for (int i = 0; i < count; i++) {
			Node ch = nl.item(i);
			String chv = getNodeAttributeValue(ch, key);
			if (value.equals(chv)) {
				if (foundyet)
					return false;
				foundyet = true;
			}
		}
		return true;
	}

	/**
	 * Get a named attribute value from a node or null
	 */
	private static String getNodeAttributeValue(Node n, String name) {
		NamedNodeMap map = n.getAttributes();
		// Non-element nodes return null attributes; an empty map needs no lookup.
		if (map == null || map.getLength() == 0)
			return null;

		Node idn = map.getNamedItem(name);
		if (idn == null)
			return null;

		String value = idn.getNodeValue();
		return value;
	}

	/**
	 * Escape a value to suite the search spec processor
	 */
	private static String escapeToken(String value) {
		// dumb case for now
		value = StrUtil.safeString(value);
		return value;
	}

	// --------------------------------------------------------------------------------
	// Test code here
	// --------------------------------------------------------------------------------

	private static @NonNls
	String page = "<?xml version=\"1.0\" ?>"
			+ "<html><head><title>Page Title</title></head> "
			+ "<body>"
			+ "<lisaprop name=\"thename\" value=\"thevalue\"/>"
			+ "<form name=\"TRYME\">"
			+ "<input type=\"hidden\" name=\"inputkey\" value=\"inputvalue\"/>"
			+ "<a href=\"hideme\">Click here</a>"
			+ "<a href=\"hideme2\">Click here2</a>"
			+ "</form>"
			+ "<div id=\"div1\">"
			+ "<lisaprop name=\"thename3\" value=\"thevalue3\"/>"
			+ "</div>"
			+ "<div id=\"div2\">"
			+ "<lisaprop name=\"thename3\" value=\"thevalue3\"/>"
			+ "<h1>Object Moved</h1>This object may be found<a HREF=\"dispatch.asp\">here</a>."
			+ "</div>"
			+ "</body>"
			+ "</html>";

	/**
	 * Test capability
	 * 
	 * @param args
	 */
	@NonNls
	public static void main(String[] args) {
		try {
			// Sample run: builds a spec for every element, then resolves it with DOMSearchEngine
			// to check that it finds the same tag.
			Document doc = XMLUtils.openXMLDocFromStrBuffer(DOMSearchSpecBuilder.page);
			Element docel = doc.getDocumentElement();
			NodeList nl = doc.getElementsByTagName("*");

			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				System.out.print("Node: ");
				System.out.print(n.getNodeName());
				System.out.print(" Spec: ");
				String spec = DOMSearchSpecBuilder.buildSpec(docel, n);
				System.out.print(spec);
				Element foundel = DOMSearchEngine.executeSearch(docel, spec);
				if (foundel == null)
					System.out.println(" OUCH, we couldn't find it...");
				else
					System.out.println(" and we found it back as " + foundel.getNodeName());
			}
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
		}
	}
}
