package com.obvelor.lisa.xml.xmldiff.dom;

import com.obvelor.lisa.xml.ModuleXML;
import com.obvelor.lisa.xml.dom.DOMExDocument;
import com.obvelor.lisa.xml.xmldiff.IdentityHashSet;
import com.obvelor.lisa.xml.xmldiff.XMLDiffOptions;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLDiffDocument extends DOMExDocument {

    //
    // Data
    //

    /** XMLDiff options. */
    private XMLDiffOptions xmlDiffOptions;

    /** Ignored node set. */
    private IdentityHashSet<Node> ignoredNodeSet;

    //
    // Document methods
    //

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.DocumentImpl#createElement(java.lang.String)
     */
    public Element createElement(String tagName) throws org.w3c.dom.DOMException {
        // Only the three-argument namespace factories are supported, so every element carries a
        // namespace URI and a local part for building its diff name.
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.xmldiff.dom.XMLDiffDocument.str.0", new String[] { }));
    } // createElement(String):Element

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createElementNS(java.lang.String,
     * java.lang.String)
     */
    public Element createElementNS(String namespaceURI, String qualifiedName)
        throws org.w3c.dom.DOMException {

        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.xmldiff.dom.XMLDiffDocument.str.0", new String[] { }));

    } // createElementNS(String,String):Element

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createElementNS(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    public Element createElementNS(String namespaceURI, String qualifiedName, String localpart)
        throws org.w3c.dom.DOMException {

        // XMLDiffElement reads this document's diff options in its constructor, so
        // setXMLDiffOptions must have been called before the first element is created.
        return new XMLDiffElement(this, namespaceURI, qualifiedName, localpart);

    } // createElementNS(String,String,String):Element

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createTextNode(java.lang.String)
     */
    public Text createTextNode(String data) {
        // Text is created as XMLDiffText, which compares by character data rather than identity.
        return new XMLDiffText(this, data);
    } // createTextNode(String):Text

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createCDATASection(java.lang.String)
     */
    public CDATASection createCDATASection(String data) throws org.w3c.dom.DOMException {
        return new XMLDiffCDATASection(this, data);
    } // createCDATASection(String):CDATASection

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.DocumentImpl#createAttribute(java.lang.String)
     */
    public Attr createAttribute(String name) throws org.w3c.dom.DOMException {
        // Non-namespace attribute creation is refused for the same reason as createElement:
        // XMLDiffAttr needs a URI and a local part.
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.xmldiff.dom.XMLDiffDocument.str.0", new String[] { }));
    } // createAttribute(String):Attr

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createAttributeNS(java.lang.String,
     * java.lang.String)
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName)
        throws org.w3c.dom.DOMException {
        throw new RuntimeException(ModuleXML.resources.get("autogen.xml.xmldiff.dom.XMLDiffDocument.str.0", new String[] { }));
    } // createAttributeNS(String,String):Attr

    /*
     * (non-Javadoc)
     * 
     * @see org.apache.xerces.dom.CoreDocumentImpl#createAttributeNS(java.lang.String,
     * java.lang.String, java.lang.String)
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpart)
        throws org.w3c.dom.DOMException {
        // Like elements, attributes read the diff options at construction time.
        return new XMLDiffAttr(this, namespaceURI, qualifiedName, localpart);
    } // createAttributeNS(String,String,String):Attr

    //
    // Public methods
    //

    /**
     * @return the document element as an XMLDiffElement.
     */
    public XMLDiffElement getDocumentElement() {
        // The cast holds only because every element here is built by createElementNS with a local
        // part.
        return (XMLDiffElement) super.getDocumentElement();
    }

    /**
     * @return <code>true</code> if the node is in the ignored node set.
     */
    public boolean isIgnoredNode(Node node) {
        // The set matches by identity, so only the exact node objects found by the ignore XPaths
        // count; an equal-looking copy does not. This throws if the parser has not stored the set
        // yet.
        return getIgnoredNodeSet().contains(node);
    }

    //
    // Getter methods
    //

    /**
     * Returns the node set of nodes to ignore.
     * 
     * @return Returns the ignoredNodeSet.
     */
    public IdentityHashSet<Node> getIgnoredNodeSet() {
        return ignoredNodeSet;
    }

    //
    // Setter methods
    //

    /**
     * Sets the node set of nodes to ignore.
     * 
     * @param ignoredNodeSet The ignoredNodeSet to set.
     */
    void setIgnoredNodeSet(IdentityHashSet<Node> ignoredNodeSet) {
        // Stored by the parser after parsing has finished; an empty set is stored when no XPaths
        // are given or none match.
        this.ignoredNodeSet = ignoredNodeSet;
    }

    /**
     * Returns the XMLDiff options.
     * 
     * @return Returns the XMLDiffOptions.
     */
    public XMLDiffOptions getXMLDiffOptions() {
        return xmlDiffOptions;
    }

    /**
     * Sets the XMLDiff options.
     * 
     * @param xmlDiffOptions The xmlDiffOptions to set.
     */
    void setXMLDiffOptions(XMLDiffOptions xmlDiffOptions) {
        // Stored by the parser in startDocument, before any element or attribute is created.
        this.xmlDiffOptions = xmlDiffOptions;
    }

} // class XMLDiffDocument
