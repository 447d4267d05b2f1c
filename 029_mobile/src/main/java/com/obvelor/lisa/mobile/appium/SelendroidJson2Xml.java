package com.obvelor.lisa.mobile.appium;

import com.obvelor.lisa.mobile.utils.StringUtils;
import com.obvelor.lisa.mobile.utils.xml.DOMTraversal;
import com.obvelor.lisa.mobile.utils.xml.XPathParser;
import com.obvelor.lisa.mobile.utils.xml.XPathSegment;
import com.obvelor.util.XMLUtils;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Conversion of (selendroid) pagesource JSON to XML
 */
public class SelendroidJson2Xml {
	private static Log LOGGER = LogFactory.getLog(SelendroidJson2Xml.class);
	
	// JSON attribute names
	private static final String CHILDREN_ATTR = "children";
	private static final String SPATH_ATTR = "spath";
	private static final String CLASS_ATTR = "class";
	private static final String CLASS_NAME_ATTR = "className";
	private static final String NAME_ATTR = "name";
	private static final String DOM_ATTR = "dom";
	private static final String ID_ATTR = "id";
	private static final String VALUE_ATTR = "value";
	private static final String VISIBLE_ATTR = "visible";
	private static final String ENABLED_ATTR = "enabled";
	private static final String RECT_ATTR = "rect";
	private static final String ORIGIN_ATTR = "origin";
	private static final String SIZE_ATTR = "size";
	private static final String X_ATTR = "x";
	private static final String Y_ATTR = "y";
	private static final String WIDTH_ATTR = "width";
	private static final String HEIGHT_ATTR = "height";
	
	// Output XML attr names
	private static final String OUT_VISIBLE_ATTR = "_visible";
	private static final String OUT_ENABLED_ATTR = "_enabled";
	private static final String OUT_X_ATTR = "_x";
	private static final String OUT_Y_ATTR = "_y";
	private static final String OUT_WIDTH_ATTR = "_width";
	private static final String OUT_HEIGHT_ATTR = "_height";
			

	/**
	 * Convenience method to convert a selendroid pagesource JSON
	 * string into a DOM. 
	 * @param jsonStr
	 * @return The DOM, or null if failed.
	 */
	public static Document jsonToXml(String jsonStr) {
	    // Only a ParserConfigurationException is caught here; a JSON parse failure propagates to
	    // the caller, so jsonToXmlStr is the variant that turns every failure into null.
	    try {
	        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        Document xmlDoc = builder.newDocument();
		    // Every spath element hangs under this single "HTML" root; getElementForXPath maps the
		    // first path segment onto it, whatever that segment's tag is.
		    Element root = xmlDoc.createElement("HTML");
		    xmlDoc.appendChild(root);
		    
		    JSON json = JSONSerializer.toJSON(jsonStr);
		    // A top-level JSON array or other non-object yields a document holding only the empty
		    // HTML root, not null.
		    if (json instanceof JSONObject) {
		    	JSONObject obj = (JSONObject)json;
		    	walkJson(obj, xmlDoc);
		    }
		
		    return xmlDoc;
	    } catch (ParserConfigurationException e) {
	    	LOGGER.error("Failed to convert JSON", e);
	    	return null;
	    }
	    
	}
	
	/**
	 * Convenience method to convert a selendroid pagesource JSON
	 * string into an XML dataset String.
	 * @param jsonStr
	 * @return The XML String representing this dataset.
	 * If cannot convert, returns null.
	 */
	public static String jsonToXmlStr(String jsonStr) {
		try {
			Document xmlDoc = SelendroidJson2Xml.jsonToXml(jsonStr);
			// Catching Throwable also covers a null document from jsonToXml and any JSON parse
			// error, so callers see null for all of them.
			String result = XMLUtils.toXML(xmlDoc.getDocumentElement(), true);
			return result;
		}
		catch (Throwable t) {
			LOGGER.error("Failed to convert JSON", t);
			return null;
		}
	}
	
	/**
	 * Walks the JSON tree and creates an element for each node with an "spath".
	 * 
	 * A node's "value" is written as the element's text content only when the node
	 * has no children and no child carries the same value.
	 */
	
	@SuppressWarnings({ "unchecked" })
	private static void walkJson(JSONObject json, Document xmlDoc) {
		Element element = null;
		
		// Nodes without an spath produce no element, but their children are still walked and can
		// still create elements of their own.
		String spath = json.optString(SPATH_ATTR);
		if (!StringUtils.isEmpty(spath)) {
			// The element may already exist from an earlier node with the same path prefix;
			// attributes from this node are then added to or overwrite it.
			element = getElementForXPath(spath, xmlDoc);
			
			JSONObject dom = json.optJSONObject(DOM_ATTR);
			if (dom != null && !dom.isNullObject()) {
				addAttr(dom, element, ID_ATTR);
				// The JSON "className" becomes the XML "class" attribute; id and name keep their
				// names.
				addAttr(dom, element, CLASS_NAME_ATTR, CLASS_ATTR);	
				addAttr(dom, element, NAME_ATTR);	
			}
			
			addAttr(json, element, VISIBLE_ATTR, OUT_VISIBLE_ATTR);
			addAttr(json, element, ENABLED_ATTR, OUT_ENABLED_ATTR);
			
			JSONObject rect = json.optJSONObject(RECT_ATTR);
			if (rect != null && !rect.isNullObject()) {
				JSONObject origin = rect.optJSONObject(ORIGIN_ATTR);
				JSONObject size = rect.optJSONObject(SIZE_ATTR);
				// Position and size are written only when both origin and size are objects; a rect
				// carrying just one of them adds no coordinate attributes.
				if (origin != null && size != null) {
					addAttr(origin, element, X_ATTR, OUT_X_ATTR);
					addAttr(origin, element, Y_ATTR, OUT_Y_ATTR);
					addAttr(size, element, WIDTH_ATTR, OUT_WIDTH_ATTR);
					addAttr(size, element, HEIGHT_ATTR, OUT_HEIGHT_ATTR);
				}
			}
		}
		
		JSONArray children = json.optJSONArray(CHILDREN_ATTR);
		// optJSONArray gives null when "children" is absent, so every node reaching this loop
		// needs a children array.
		for (int i = 0; i < children.size(); i++) {
			JSONObject child = children.getJSONObject(i);
			walkJson(child, xmlDoc);
		}
		
		if (element != null) {
			String value = getString(json, VALUE_ATTR);
			// Whitespace-only values count as empty and also skip the child comparison below.
			if (value == null || StringUtils.isEmpty(value.trim())) {
				return; // Don't add "value" if empty.
			}
			
			// Don't use "value" if a child has it (see header comments.  Will set "value" only for leaves.)
			boolean childHasValue = false;
			for (int i = 0; i < children.size(); i++) {
				JSONObject child = children.getJSONObject(i);
				// Assignment inside the condition: childHasValue holds the result of the last
				// comparison and the loop stops at the first child with an equal value.
				if (childHasValue = value.equals(getString(child, VALUE_ATTR))) {
					break;
				}
			}
			// Because a non-empty children array already blocks this, text is written only on
			// leaves; the child comparison above cannot change the result.
			if (!childHasValue && children.size() == 0) {
				// Note: stored as text content, not as an attribute.
				Element valueElement = element;
				valueElement.setTextContent(value);
			}
		}
	}

	private static void addAttr(JSONObject dom, Element element, String attr) {
		addAttr(dom, element, attr, attr);
	}
	
	private static void addAttr(JSONObject dom, Element element, String inAttr, String outAttr) {
		// Empty strings add nothing, so an attribute set earlier on a shared element is kept
		// rather than cleared.
		String value = dom.optString(inAttr);
		if (!StringUtils.isEmpty(value)) {
			element.setAttribute(outAttr, value);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Element getElementForXPath(String xpath, Document xmlDoc) {
		Element element = null;
		XPathParser parser = new XPathParser(xpath);
		for (XPathSegment segment : parser) {
			if (element == null) {
				element = xmlDoc.getDocumentElement(); // for segment 0, which is the top.
			} else {
				// Each segment after the first must carry a numeric first predicate, e.g.
				// "FrameLayout[2]"; a missing predicate or non-number throws.
				int tagIndex = Integer.parseInt(segment.getPredicates().get(0));
				int matchingCount = 0;
	
				Element parent = element;
				// Search by the first predicate. This is a 1-based index.  Create if necessary.
				for(Element childElement : DOMTraversal.childrenOf(parent)) {
					// Tag comparison ignores case, while created elements keep the tag exactly as
					// written in the path.
					if(childElement.getTagName().equalsIgnoreCase(segment.getTag())) {
						matchingCount++;
						if(matchingCount == tagIndex) {
							element = childElement;
							break;
						}
					}
				}
				// Missing siblings are padded: asking for [3] when one match exists appends two
				// new elements and returns the last one.
				while (matchingCount < tagIndex) {
					Element childElement = xmlDoc.createElement(segment.getTag());
					parent.appendChild(childElement);
					element = childElement; 
					matchingCount++;
				}
			}
		}
		return element;
	}
	
	
	/**
	 * Utility to get string safely
	 */
	private final static String getString(JSONObject json, String attr) {
		String value = json.optString(attr);
		// Both the bare word null and the quoted "null" count as absent, alongside an empty
		// string.
		if (StringUtils.isEmpty(value) || value.equals("null") || value.equals("\"null\"")) { // treat a "null" string as no value
			value = null;
		}
		return value;
	}
}
