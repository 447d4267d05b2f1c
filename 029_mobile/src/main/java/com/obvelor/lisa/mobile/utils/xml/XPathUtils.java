package com.obvelor.lisa.mobile.utils.xml;

import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {

	private static Log logger = LogFactory.getLog(XPathUtils.class);

	private static final XPathFactory xpathFactory = XPathFactory.newInstance();

	/**
	 * Iterates a non-matching XPath looking for the longest portion that matches and logs this result for the purpose of human debugging
	 */
	public static void debugXPathFromNode(Node root, String xpath, Log log) {
		// Evaluates one segment at a time from each node matched so far. Logs the longest prefix
		// that matched and the element children of the nodes where matching stopped.
		XPathParser parser = new XPathParser(xpath);
		StringBuffer successPath = new StringBuffer();
		List<Node> lastMatch = new ArrayList<Node>();
		lastMatch.add(root);
		for (XPathSegment segment : parser) {
			List<Node> nextMatch = new ArrayList<Node>();
			String subPath = "";
			// A single slash is dropped so the step is relative to each context node; // is kept
			// and searches descendants.
			if (segment.isDoubleSlash()) {
				subPath += segment.getPathOperator();
			}

			subPath = subPath + segment.getTag();
			subPath += segment.getPredicateString();

			for (Node context : lastMatch) {
				try {
					NodeList nextContext = (NodeList) XPathUtils.getXPathExpr(subPath).evaluate(context, XPathConstants.NODESET);
					if (nextContext != null) {
						for (Element node : DOMTraversal.eachNode(nextContext)) {
							nextMatch.add(node);
						}
					}
				} catch (XPathExpressionException e) {
					log.error(e.getMessage(), e);
					// A failure abandons the remaining context nodes for this segment only.
					break;
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
					break;
				}
			}

			if (nextMatch.isEmpty()) {
				break;
			} else {
				if (!segment.isDoubleSlash()) {
					successPath.append(segment.getPathOperator());
				}
				successPath.append(subPath);
				lastMatch = nextMatch;
			}
		}
		log.error("XPath Debug");
		log.error(xpath);
		log.error(successPath);
		log.error("Remaining fragments:");
		try {
			for (Node node : lastMatch) {
				for (Element child : DOMTraversal.childrenOf(node)) {
					log.error(XMLUtils.toXML(child));
				}
			}
		} catch (IOException ioe) {
			log.error("toXML failed", ioe);
		}
	}

	/**
	 * Determines if a given Element matches an XPath. Note this is a slow operation as it looks up all elements within a document that match the
	 * given path and then checks to see if the input element is part of that set of elements.
	 */
	public static boolean elementMatchesXPath(Element e, String xpath) {
		// A bare tag name equal to the element's name matches without any XPath evaluation.
		if (e.getNodeName().equals(xpath)) {
			return true;
		} else {
			// Evaluation starts from the parent, so the path is prefixed with / and appended to
			// the parent's full path.
			String matchPath = xpath.startsWith("/") ? xpath : "/" + xpath;
			NodeList matches = XPathUtils.findElementsByXPath(e.getParentNode(), matchPath);
			for (Element match : DOMTraversal.eachNode(matches)) {
				if (e.isSameNode(match)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Builds a simplified and fully qualified XPath from an element's root down.
	 */
	public static String getFullXPath(Element node) {
		// Every step below the document element gets a positional predicate, e.g. /root/a[2]/b[1].
		String nodePath = "/" + node.getNodeName();
		Node parentNode = node.getParentNode();
		if (DOMTraversal.isElement(parentNode)) {
			int index = getElementIndex(node);
			return getFullXPath((Element) parentNode) + nodePath + "[" + index + "]";
		} else {
			return nodePath;
		}
	}

	/**
	 * Returns the index of the element as indexed by name (within like named element siblings). E.g. there are three name="c" elements under a
	 * parent and this is the last, then the result is "3". One-based indexing; 0 if the parent is not an element.
	 */
	public static int getElementIndex(Node node) {
		// Counts preceding element siblings with the same name, e.g. the third "c" gives 3.
		int index = 1;
		if (DOMTraversal.isElement(node.getParentNode())) {
			Iterable<Element> siblings = DOMTraversal.childrenOf((Element) node.getParentNode());
			for (Element sibling : siblings) {
				if (sibling.equals(node)) {
					break;
				} else if (sibling.getNodeName().equals(node.getNodeName())) {
					index++;
				}
			}
		} else {
			index = 0;
		}

		return index;
	}

	/**
	 * Like getElementIndex, but counts all preceding element siblings whatever their name.
	 */
	public static int getElementAbsoluteIndex(Node node) {
		int index = 1;
		if (DOMTraversal.isElement(node.getParentNode())) {
			Iterable<Element> siblings = DOMTraversal.childrenOf((Element) node.getParentNode());
			for (Element sibling : siblings) {
				if (sibling.equals(node)) {
					break;
				} else {
					index++;
				}
			}
		} else {
			index = 0;
		}

		return index;
	}

	/**
	 * Returns, for each of the given nodes, its one-based position within the run of consecutive nodes sharing the same parent. The numbering
	 * restarts at 1 whenever the parent changes.
	 */
	public static int[] computeIndexPredicates(List<Element> nodes) {
		// nodes must not be empty, because nodes.get(0) is read first. Example: parents P, P, Q, P
		// give 1, 2, 1, 1.
		int[] result = new int[nodes.size()];

		int index = 1;
		Node indexParent = nodes.get(0).getParentNode();

		for (int i = 0; i < result.length; ++i) {
			Node node = nodes.get(i);
			Node parent = node.getParentNode();

			if (parent.isSameNode(indexParent)) {
				result[i] = index++;
			} else {
				index = 1;
				result[i] = index++;
				indexParent = parent;
			}
		}
		return result;
	}

	/**
	 * Returns true iff the specified XPath expression selects one or more nodes in the specified document
	 */
	public static boolean docContainsXPath(Document doc, String xpath) {
		NodeList nodes = null;
		try {
			XPathExpression expr = getXPathExpr(xpath);
			nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		} catch (XPathExpressionException e) {
			// An invalid expression is reported and treated as no match.
			e.printStackTrace();
		}
		return (nodes != null && nodes.getLength() > 0);
	}

	/**
	 * Shorthand for compiling an XPath
	 */
	public static XPathExpression getXPathExpr(String xpath) throws XPathExpressionException {
		XPath xpathObj = xpathFactory.newXPath();
		return xpathObj.compile(xpath);
	}

	/**
	 * Returns the XPath safe quoted string. Strings with an apostrophe use quotes, other strings use apostrophes. Note that strings cannot
	 * contain both an apostrophe and a quote, this could be achieved using a concat function, such as concat("abc",'"',"def") but this is not
	 * handled. Null is returned if apostrophes and quotes are both used.
	 */
	public static String getQuotedXPathValue(String text) {
		// E.g. it's is wrapped in double quotes, abc gives 'abc'.
		String xpathStr = null;
		if (text.contains("'")) {
			if (!text.contains("\"")) {
				xpathStr = "\"" + text + "\"";
			}
		} else {
			xpathStr = "'" + text + "'";
		}
		return xpathStr;
	}

	public static Element findElementByXPath(Document doc, String xpath) {
		try {
			XPathExpression expr = getXPathExpr(xpath);
			Element result = (Element) expr.evaluate(doc, XPathConstants.NODE);

			// The debug trace runs only when nothing matched and debug logging is on.
			if (result == null && logger.isDebugEnabled()) {
				debugXPathFromNode(doc, xpath, logger);
			}

			return result;
		} catch (XPathExpressionException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Finds elements matching an XPath starting from a given node. If the context node is an element, the xpath is appended to the absolute
	 * path of the context node; otherwise the xpath is evaluated as is against the document. Returns null if the XPath is invalid.
	 */
	public static NodeList findElementsByXPath(Node context, String xpath) {

		try {
			// Evaluation always starts at the document, so an element context is turned into its
			// full path first.
			Document doc = context instanceof Document ? (Document) context : context.getOwnerDocument();
			String evalXPath = xpath;

			// Use chained approach ...
			if (context instanceof Element && !context.isSameNode(doc)) {
				evalXPath = getFullXPath((Element) context) + xpath;
			}

			XPathExpression expr = getXPathExpr(evalXPath);
			NodeList result = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
			return result;

		} catch (XPathExpressionException e) {
			logger.error(e.getMessage(), e);
			return null;
		}
	}

}
