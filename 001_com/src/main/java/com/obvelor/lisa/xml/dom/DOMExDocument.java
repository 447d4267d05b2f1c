package com.obvelor.lisa.xml.dom;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;

/**
 * A DOMDocument with the addition of location data.
 */
public class DOMExDocument extends DocumentImpl {
    /**
     * The raw source lines that the spans index into, set by DOMExParser.getDocument.
     */
    private String[] lineData;

    /**
     * Create an Element
     *
     * @param tagName the node name
     * @return the Element
     * @throws DOMException if the tagName is invalid
     */
    public Element createElement(String tagName) throws DOMException {
        // Each factory method returns a DOMEx node, so the parser can cast the nodes Xerces builds
        // to ITagPosition or INodePosition.
        return new DOMExElement(this, tagName);
    }

    /**
     * Create an Element
     *
     * @param namespaceURI  the namespace URI
     * @param qualifiedName the qualified name
     * @return the Element
     * @throws DOMException if the qualifiedName is invalid
     */
    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        // Without a local name, the superclass derives it from the qualified name.
        return new DOMExElementNS(this, namespaceURI, qualifiedName);
    }

    /**
     * Create an Element
     *
     * @param namespaceURI  the namespace URI
     * @param qualifiedName the qualified name
     * @param localpart     the local name
     * @return the Element
     * @throws DOMException if the qualifiedName is invalid
     */
    public Element createElementNS(String namespaceURI, String qualifiedName, String localpart) throws DOMException {
        return new DOMExElementNS(this, namespaceURI, qualifiedName, localpart);
    }

    /**
     * Create a Text node
     *
     * @param data the content
     * @return the Text node
     */
    public Text createTextNode(String data) {
        // Text nodes must be DOMExText, because DOMExParser.characters casts the last child to it.
        return new DOMExText(this, data);
    }

    /**
     * Create an Attr
     *
     * @param name the node name
     * @return the Attr
     * @throws DOMException if the name is malformed
     */
    public Attr createAttribute(String name) throws DOMException {
        // Attributes must implement INodePosition, since the parser casts every attribute of each
        // element.
        return new DOMExAttr(this, name);
    }

    /**
     * Create an Attr
     *
     * @param namespaceURI  the namespace URI
     * @param qualifiedName the qualified name
     * @return the Attr
     * @throws DOMException if the name is malformed
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        return new DOMExAttrNS(this, namespaceURI, qualifiedName);
    }

    /**
     * Create an Attr
     *
     * @param namespaceURI  the namespace URI
     * @param qualifiedName the qualified name
     * @param localpart     the local name
     * @return the Attr
     * @throws DOMException if the name is malformed
     */
    public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localpart) throws DOMException {
        return new DOMExAttrNS(this, namespaceURI, qualifiedName, localpart);
    }

    /**
     * Create a CDATASection node
     *
     * @param data XML content
     * @return the CDATASection node
     * @throws DOMException if anything goes wrong
     */
    public CDATASection createCDATASection(String data) throws DOMException {
        // DOMExParser.endCDATA casts the current section to INodePosition, so this type is
        // required.
        return new DOMExCDATASection(this, data);
    }

    /**
     * Create a Comment node
     *
     * @param data the content
     * @return the Comment
     */
    public Comment createComment(String data) {
        // DOMExComment is created here, and its position handling is not visible from this
        // package's parser.
        return new DOMExComment(this, data);
    }

    /**
     * Create a ProcessingInstruction node
     *
     * @param target the target
     * @param data   the data
     * @return the ProcessingInstruction node
     * @throws DOMException if something goes wrong
     */
    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException {
        // The processing instruction only adds a readable toString and carries no position data.
        return new DOMExProcessingInstruction(this, target, data);
    }

    /**
     * Create a DocumentType node.
     *
     * @param qualifiedName the qualified name
     * @param publicID      the public ID
     * @param systemID      the system ID
     * @return the DocumentType node
     * @throws DOMException if something goes wrong
     */
    public DocumentType createDocumentType(String qualifiedName, String publicID, String systemID) throws DOMException {
        // The qualified name and the public and system IDs are all passed on.
        return new DOMExDocumentType(this, qualifiedName, publicID, systemID);
    }

    /**
     * Get the raw lines of XML data used to create this DOM document.
     *
     * @return the String lines
     */
    public String[] getLineData() {
        // Null until the parser's getDocument has run for this document.
        return lineData;
    }

    /**
     * Set the raw lines of XML data used to create this DOM document.
     *
     * @param lineData the String lines
     */
    void setLineData(String[] lineData) {
        // Package-private so that only the parser in this package sets the lines.
        this.lineData = lineData;
    }
}
