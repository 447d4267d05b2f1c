package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.util.Tuple2;
import com.obvelor.lisa.xml.dom.DOMExElementNS;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;
import com.obvelor.lisa.xml.xmldiff.XMLDiffString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * Keeps, besides the DOM, per-name indexes of child elements and attributes so the diff can pair
 * nodes by diff name and occurrence.
 */
public class XMLDiffElement extends DOMExElementNS {

    //
    // Constants
    //

    /** Left bracket character. */
    private static final char LEFT_BRACKET = '{';

    /** Right bracket character. */
    private static final char RIGHT_BRACKET = '}';

    //
    // Data
    //

    /** The element diff name. */
    private String elementDiffName;

    /** List of the non-xmlns attribute diff names */
    private List<String> attributesList;

    /** Map of the non-xmlns attribute diff names to attribute objects */
    private Map<String, XMLDiffAttr> attributesMap;

    /** List of child text nodes */
    private List<IXMLDiffText> textList = new ArrayList<IXMLDiffText>();

    /** For easier navigation up the tree */
    private XMLDiffElement parent;

    /** List of for each child element the index of the 
      * child element of the same [diff] name. */
    private List<Tuple2<String, Integer>> childElementNamesList;

    /** Map of child element diff names to lists of those child elements */
    private Map<String, List<XMLDiffElement>> childElementsMap;

    /** Maps child element names to the last used index */
    private Map<String, Integer> childElementNameIndexMap;

    /** Which index this elements is for children of the same name */
    private int childElementNameIndex;

    /** Is this the first root Node? */
    private boolean isFirst;

    /** XMLDiff options. */
    private XMLDiffOptions xmlDiffOptions;

    //
    // Constructors
    //

    /**
     * Constructor.
     * 
     * @param ownerDocument The owner document.
     * @param namespaceURI The namespace URI.
     * @param qualifiedName The qualified name.
     * @param localpart The local part.
     * 
     * @throws DOMException if there has been a DOM error
     */
    protected XMLDiffElement(CoreDocumentImpl ownerDocument, String namespaceURI,
                             String qualifiedName, String localpart) throws DOMException {

        super(ownerDocument, namespaceURI, qualifiedName, localpart);

        XMLDiffDocument doc = (XMLDiffDocument) getOwnerDocument();
        xmlDiffOptions = doc.getXMLDiffOptions();

        if (xmlDiffOptions.isIgnoreNamespacePrefixes() && !xmlDiffOptions.isIgnoreNamespaces()) {
            // Same naming rules as XMLDiffAttr, so element and attribute names are keyed alike
            // under a given set of options.
            elementDiffName = LEFT_BRACKET + namespaceURI + RIGHT_BRACKET + localpart;
        } else if (xmlDiffOptions.isIgnoreNamespacePrefixes() && xmlDiffOptions.isIgnoreNamespaces()) {
            elementDiffName = localpart;
        } else if (!xmlDiffOptions.isIgnoreNamespacePrefixes() && xmlDiffOptions.isIgnoreNamespaces()) {
            elementDiffName = qualifiedName;
        } else { // (!xmlDiffOptions.isIgnoreNamespacePrefixes() && !xmlDiffOptions.isIgnoreNamespaces())
            elementDiffName = LEFT_BRACKET + namespaceURI + RIGHT_BRACKET + qualifiedName;
        }

        // process the name according to the diff options
        elementDiffName = XMLDiffString.processString(elementDiffName, xmlDiffOptions).toString();

    } // <init>(CoreDocumentImpl,String,String,String)

    //
    // Getter methods
    //

    public boolean isFirst() {
        // Stored as given; nothing in this class sets or reads it.
        return isFirst;
    }
    
    public void setFirst(boolean flag) {
        isFirst = flag;
    }

    /**
     * Gets the parent.
     * 
     * @return the parent
     */
    public XMLDiffElement getXMLDiffElementParent() {
        return parent;
    }

    //
    // Node methods
    //

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.NodeImpl#appendChild(org.w3c.dom.Node)
     */
    public Node appendChild(Node newChild) throws DOMException {
        // The superclass insert runs first, so the diff indexes record only children that were
        // actually appended.
        Node retval = super.appendChild(newChild);

        // add to child node's list
        if (retval instanceof XMLDiffElement) {
            appendChildElement((XMLDiffElement) retval);
        } else if (retval instanceof XMLDiffText) {
            appendChildText((XMLDiffText) retval);
        } else if (retval instanceof XMLDiffCDATASection) {
            appendChildText((XMLDiffCDATASection) retval);
        }

        return retval;

    } // appendChild(Node):Node

    /**
     * Package-private; reached through appendChild, so each child is recorded once, in document
     * order.
     */
    void appendChildElement(XMLDiffElement node) {

        // the child needs the pointer back to parent
        node.parent = this;

        // make sure this node's child lists have been created
        if (childElementNamesList == null) {
            // Created lazily, so an element with no child elements returns null from
            // getChildElementsMap rather than an empty map.
            childElementNamesList = new ArrayList<Tuple2<String, Integer>>();
            childElementsMap = new LinkedHashMap<String, List<XMLDiffElement>>();
            childElementNameIndexMap = new HashMap<String, Integer>();
        }

        // Seeding with -1 makes the first child of a given name get index 0 after the
        // pre-increment.
        if (!childElementNameIndexMap.containsKey(node.elementDiffName)) {
            childElementNameIndexMap.put(node.elementDiffName, -1);
        }

        int count = childElementNameIndexMap.get(node.elementDiffName);

        childElementNameIndexMap.put(node.elementDiffName, ++count);
        node.childElementNameIndex = count;
        // Example: children b, c, b give (b,0), (c,0), (b,1); the pair identifies a child by name
        // and occurrence.
        childElementNamesList.add(new Tuple2<String, Integer>(node.elementDiffName, count));
        List<XMLDiffElement> children = childElementsMap.get(node.elementDiffName);
        if (children == null) {
            children = new ArrayList<XMLDiffElement>();
            childElementsMap.put(node.elementDiffName, children);
        }
        children.add(node);

    }

    /**
     * Text and CDATA children go into one list in document order, whatever elements lie between
     * them.
     */
    void appendChildText(IXMLDiffText child) {
        textList.add(child);
    }

    //
    // Element methods
    //

    /**
     * Is this object an xmlns attribute?
     */
    private static boolean isXmlnsAttribute(Attr node) {
        // Matches "xmlns" and "xmlns:p", and also any other name that merely starts with those
        // letters.
        return node.getName().startsWith("xmlns");
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.ElementImpl#setAttributeNode(org.w3c.dom.Attr)
     */
    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        // The value is processed after the superclass call, so the stored attribute itself holds
        // the processed value.
        Attr retval = super.setAttributeNode(newAttr);

        // add to attribute list
        if (!isXmlnsAttribute(newAttr)) {

            // Only attributes from createAttributeNS reach this cast; any other Attr type fails
            // here.
            XMLDiffAttr newXMLAttr = (XMLDiffAttr) newAttr;
            String value = newXMLAttr.getValue();

            // process string
            value = XMLDiffString.processString(value, xmlDiffOptions).toString();
            newXMLAttr.setValue(value);
            // Created lazily, so an element without ordinary attributes returns null for both
            // getters.
            if (attributesList == null) {
                attributesMap = new HashMap<String, XMLDiffAttr>();
                attributesList = new ArrayList<String>();
            }
            attributesList.add(newXMLAttr.getAttributeDiffName());
            // If two attributes share a diff name, the list holds the name twice but the map keeps
            // only the last attribute.
            attributesMap.put(newXMLAttr.getAttributeDiffName(), newXMLAttr);

        }

        return retval;

    } // setAttributeNode(Attr):Attr

    //
    // Public methods
    //

    public int getChildElementIndex() {
        // -1 for the root, or for an element never filed through appendChild.
        if (parent == null || parent.childElementNamesList == null) {
            return -1;
        }

        // Gives this element's position among its parent's element children, found by its (name,
        // occurrence) pair, so a lookup costs time linear in the number of siblings.
        return parent.childElementNamesList.indexOf(
            new Tuple2<String, Integer>(elementDiffName, childElementNameIndex));
    }

    /**
     * Returns the element diff name.
     * 
     * @return the elementDiffName
     */
    public String getElementDiffName() {
        return elementDiffName;
    }

    /**
     * Returns the child elements map for this element.
     * 
     * @return Returns the childElementsMap.
     */
    public Map<String, List<XMLDiffElement>> getChildElementsMap() {
        return childElementsMap;
    }

    /**
     * Returns the list of attribute names for this element.
     * 
     * @return Returns the attributesList.
     */
    public List<String> getAttributesList() {
        return attributesList;
    }

    /**
     * Returns the map of attribute names to attributes for this element.
     * 
     * @return Returns the attributesMap.
     */
    public Map<String, XMLDiffAttr> getAttributesMap() {
        return attributesMap;
    }

    /**
     * Returns the list of child text objects for this element.
     * 
     * @return Returns the textList.
     */
    public List<IXMLDiffText> getTextList() {
        return textList;
    }

} // class XMLDiffElement
