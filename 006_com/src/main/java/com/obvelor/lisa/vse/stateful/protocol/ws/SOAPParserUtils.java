package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Utilities for parsing SOAP messages.
 */
public class SOAPParserUtils {

    /**
     * Utility method for getting the SOAP body element.
     * @param envelope The root element.
     * @return The SOAP body element.  Null if not present.
     */
    Element getBodyFromEnvelope(Element envelope) {
        // Only the local name is checked, so an Envelope in any namespace or none is accepted.
        return (envelope == null) || !"Envelope".equals(envelope.getLocalName()) ? null : getChildElement(envelope, "Body");
    }

    /**
     * Utility method for getting the SOAP header element.
     * @param envelope The root element.
     * @return The SOAP header element.  Null if not present.
     */
    Element getHeaderFromEnvelope(Element envelope) {
        return (envelope == null) || !"Envelope".equals(envelope.getLocalName()) ? null : getChildElement(envelope, "Header");
    }

    /**
     * Utility method that returns the child element with the given name, or null if it doesn't exist.
     * @param parent The parent element.
     * @param childTag The name of the child tag to find.
     * @return The first child node that matches the given tag.
     */
    Element getChildElement(Element parent, String childTag) {
        // Every entry is cast to Element, so the list from getChildNodeList with true is taken to
        // hold elements only.
        List nodes = XMLUtils.getChildNodeList(parent, true);
        for (int i = 0; i < nodes.size(); i++) {
            Element child = (Element)nodes.get(i);
            // Matching is by local name only and the first match wins; a later sibling with the
            // same name is ignored.
            if (childTag.equals(child.getLocalName())) {
                return child;
            }
        }
        
        return null;
    }

    /**
     * Adds all attributes from the element to the parameter list.
     * @param element The element to get the attributes from.
     * @param attrs The list to put the attributes in.
     */
    void addAttributesToParameterList(Element element, ParameterList attrs) {
        NamedNodeMap attributes = element.getAttributes();
        int num = attributes.getLength();
        for (int i = 0; i < num; i++) {
            Attr attr = (Attr)attributes.item(i);
            // put uses the qualified name, so namespace declarations such as xmlns:soap come
            // through as attributes too.
            attrs.put(attr.getName(), attr.getValue());
        }
    }

    /**
     * Places the leaf elements below the element in named parameters, where the name is
     * the path below the element joined with underscores. Repeated names get numeric
     * suffixes (a_b_1, a_b_2, ...).
     */
    void addChildNodesToParameterList(Element callElement, ParameterList retVal) {
        Map<String, Integer> nameToArrayCount = new HashMap<String, Integer>();
        // Called with false, which gives the descendants walked here; only leaves are kept, so for
        // <a><b>1</b><c>2</c></a> the results are a_b=1 and a_c=2.
        List<Node> nodes = XMLUtils.getChildNodeList(callElement, false);
        for (Node n: nodes) {
            Element element = (Element)n;
            if (isLeafNode(element)) {
                String name = getExpandedName(retVal, callElement, element, nameToArrayCount);
                String value = getValue(element);
                retVal.put(name, value);
            }
        }
    }

    /**
     * @param element the element to check for children to see if it is the last leaf node
     * @return true if there are no childnodes
     */
    private boolean isLeafNode(Element element) {
        return XMLUtils.getChildNodeList(element, true).size() == 0;
    }

    /**
     * Return the value of the text.
     * @param element the element to get its text
     * @return the text which is a childNode
     */
    protected String getValue(Element element) {
        return XMLUtils.getChildText(element);
    }

    /**
     * The expanded name include the name of the parent appended with the name of the element.
     * (a_b, a_c, etc.).
     * (The root element's name is excluded)
     */
    private String getExpandedName(ParameterList retVal, Element callElement, Element element, Map<String, Integer> nameToArrayCount) {
        StringBuilder nbuff = new StringBuilder();

        // Walks up until just below callElement, building the path from the leaf outward, so
        // callElement's own name is never included.
        do {
            if (nbuff.length() > 0) {
                nbuff.insert(0, '_');
            }
            nbuff.insert(0, getElementName(element));
            element = (Element)element.getParentNode(); 
        } while (element != null && !element.equals(callElement));
        return handleArrays(retVal, nbuff.toString(), nameToArrayCount);
    }

    /**
     * 
     * @param element the element to get its name
     * @return the name of the element
     */
    protected String getElementName(Element element) {
        return element.getLocalName();
    }

    /**
     * Deal with arrays in the call element as just groups of parameters with the same name.
     */
    private String handleArrays(ParameterList retVal, String nbuffS, Map<String, Integer> nameToArrayCount) {
        if (nameToArrayCount.containsKey(nbuffS)) {
            int count = nameToArrayCount.get(nbuffS).intValue();
            // On the second sighting the first parameter already stored under the bare name is
            // renamed, so x, x becomes x_1, x_2 and no unsuffixed x remains.
            if (count == 1) {
                Parameter p = retVal.getParameter(nbuffS);
                p.setKey(nbuffS + "_" + count);
            }
            count = count + 1;
            nameToArrayCount.put(nbuffS, new Integer(count));
            nbuffS = nbuffS + "_" + count;
        } else {
            // The first occurrence keeps the bare name; a suffix is added only once a repeat
            // appears.
            nameToArrayCount.put(nbuffS, new Integer(1));
        }
        return nbuffS;
    }

}
