package com.obvelor.lisa.xml.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.dom.DOMImplementationImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * A set of DOM-related utility methods.
 */
public final class DOMUtils {
    /**
     * Namespace URI of the SOAP 1.1 envelope.
     */
    @NonNls
    private static final String HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENVELOPE_NS_URI = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * Namespace URI of the SOAP 1.2 envelope; isSOAPBodyElement and isSOAPEnvelopeElement
     * compare it by exact string equality.
     */
    @NonNls
    private static final String HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE_NS_URI = "http://www.w3.org/2003/05/soap-envelope";

    @NonNls
    private static final String SOAP_BODY_LOCAL_NAME = "Body";

    @NonNls
    private static final String SOAP_ENVELOPE_LOCAL_NAME = "Envelope";

    private DOMUtils() {
	// noop
    }

    /**
     * @param attr
     *            attribute to test
     * @return true if the attribute is a namespace declaration
     */
    public static boolean isNamespaceAttribute(Attr attr) {
	if (attr == null) {
	    return false;
	}
	// Prefixed declarations such as xmlns:a count, and so does the plain xmlns attribute.
	return "xmlns".equals(attr.getPrefix()) || isDefaultNamespaceAttribute(attr);
    }

    /**
     * @param attr
     *            attribute to test
     * @return true if the attribute is a default namespace declaration
     */
    public static boolean isDefaultNamespaceAttribute(Attr attr) {
	if (attr == null) {
	    return false;
	}
	return "xmlns".equals(attr.getName());
    }

    /**
     * @param element
     *            elment to scan
     * @return the list of namespace attributes that are defined on the given
     *         element
     */
    public static List<Attr> findNamespaceAttributes(Element element) {
	List<Attr> namespaceAttributeList = new ArrayList<Attr>();
	NamedNodeMap attributes = element.getAttributes();
	for (int i = 0; i < attributes.getLength(); i++) {
	    Attr attr = (Attr) attributes.item(i);
	    if (isNamespaceAttribute(attr)) {
		namespaceAttributeList.add(attr);
	    }
	}
	return namespaceAttributeList;
    }

    /**
     * @param element
     *            element to scan
     * @param qualifiedName
     *            qualified name of the attribute to look for
     * @param namespaceUriValue
     *            namespace URI of the attribute to look for
     * @param searchParentElements
     *            true if parent elements should be searched
     * @return the found namespace attribute or null if not found
     */
    public static Attr findNamespaceAttribute(Element element, String qualifiedName, String namespaceUriValue, boolean searchParentElements) {
	List<Attr> namespaceAttributeList = findNamespaceAttributes(element);
	for (Attr namespaceAttr : namespaceAttributeList) {
	    boolean equals = true;
	    if (namespaceUriValue != null) {
		if (!namespaceUriValue.equals(namespaceAttr.getValue())) {
		    equals = false;
		}
	    }
	    if (qualifiedName != null) {
		if (!qualifiedName.equals(namespaceAttr.getName())) {
		    equals = false;
		}
	    }
	    if (equals) {
		return namespaceAttr;
	    }
	}

	if (searchParentElements && element.getParentNode() instanceof Element) {
	    return findNamespaceAttribute((Element) element.getParentNode(), qualifiedName, namespaceUriValue, true);
	}

	return null;
    }

    /**
     * Finds an attribute.
     * 
     * @param element
     *            element to scan
     * @param qualifiedName
     *            qualified name to look for
     * @param namespaceUriValue
     *            attribute value to look for
     * @return the found attribute or null if not found
     */
    public static Attr findAttribute(Element element, String qualifiedName, String namespaceUriValue) {
	NamedNodeMap attributes = element.getAttributes();
	for (int i = 0; i < attributes.getLength(); i++) {
	    Attr attr = (Attr) attributes.item(i);

	    boolean equals = true;
	    if (namespaceUriValue != null) {
		if (!namespaceUriValue.equals(attr.getValue())) {
		    equals = false;
		}
	    }
	    if (qualifiedName != null) {
		if (!qualifiedName.equals(attr.getName())) {
		    equals = false;
		}
	    }
	    if (equals) {
		return attr;
	    }
	}

	return null;
    }

    /**
     * @param element
     *            element to test
     * @return true if the element is a SOAP body element
     */
    public static boolean isSOAPBodyElement(Element element) {
	if (element == null) {
	    return false;
	}
	if (SOAP_BODY_LOCAL_NAME.equals(element.getLocalName())) {
	    String namespaceUri = element.getNamespaceURI();
	    if (HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENVELOPE_NS_URI.equals(namespaceUri) || HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE_NS_URI.equals(namespaceUri)) {
		Node parentNode = element.getParentNode();
		if (parentNode instanceof Element) {
		    return isSOAPEnvelopeElement((Element) parentNode);
		}
	    }
	}
	return false;
    }

    /**
     * @param element
     *            element to test
     * @return true if the element is a SOAP envelope element
     */
    public static boolean isSOAPEnvelopeElement(Element element) {
	if (element == null) {
	    return false;
	}
	if (SOAP_ENVELOPE_LOCAL_NAME.equals(element.getLocalName())) {
	    String namespaceUri = element.getNamespaceURI();
	    if (HTTP_SCHEMAS_XMLSOAP_ORG_SOAP_ENVELOPE_NS_URI.equals(namespaceUri) || HTTP_WWW_W3_ORG_2003_05_SOAP_ENVELOPE_NS_URI.equals(namespaceUri)) {
		return element.getParentNode() instanceof Document;
	    }
	}
	return false;
    }

    /**
     * Serializes the given DOM to a string.
     * 
     * @param node
     *            DOM to serialize
     * @return the DOM as a string
     */
    public static String serializeDOM(Node node) {
	if (node == null) {
	    return null;
	}
	// Serializes through the Xerces DOM implementation, whatever implementation built the node.
	DOMImplementationLS domImplementationLS = (DOMImplementationLS) DOMImplementationImpl.getDOMImplementation();
	LSSerializer lsSerializer = domImplementationLS.createLSSerializer();
	return lsSerializer.writeToString(node);
    }

    /**
     * Looks up a namespace prefix for the given namespace URI.
     * 
     * @param element
     *            element to use as a starting point
     * @param namespaceURI
     *            namespace URI to lookup
     * @param useDefaultPrefixes
     *            defines if the default namespace prefix ("") can be returned
     * @return the prefix for the namespace or null if not found
     */
    public static String lookupNamespacePrefix(Element element, final String namespaceURI, boolean useDefaultPrefixes) {
	if (element == null) {
	    return null;
	}
	// The xml prefix is bound by the XML namespaces rule and is never declared, so lookupPrefix
	// would not find it.
	if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI)) {
	    return "xml";
	}
	if (useDefaultPrefixes) {
	    // Returns the empty prefix when the URI is the default namespace in scope; otherwise falls
	    // back to a declared prefix, or null.
	    if (StrUtil.safeEquals(lookupDefaultNamespaceURI(element), namespaceURI)) {
		// todo - is there an attribute that hides the default namespace
		return "";
	    }
	    return element.lookupPrefix(namespaceURI);
	}
	return element.lookupPrefix(namespaceURI);
    }

    /**
     * @param element
     *            starting element
     * @return the default namespace URI for the given element
     */
    public static String lookupDefaultNamespaceURI(Element element) {
	if (element == null) {
	    return "";
	}
	// A null prefix asks for the default namespace; the result may be null when none is declared,
	// while a null element gives "".
	return element.lookupNamespaceURI(null);
    }

    /**
     * @param document
     *            document to test
     * @return true if document only contains text nodes as children
     */
    public static boolean containsOnlyTextChildren(Document document) {
	if (document == null) {
	    return false;
	}
	// Only the document's direct children are checked; a document with no children returns true.
	NodeList nodeList = document.getChildNodes();
	for (int i = 0; i < nodeList.getLength(); i++) {
	    if (nodeList.item(i).getNodeType() != Node.TEXT_NODE) {
		return false;
	    }
	}
	return true;
    }
}
