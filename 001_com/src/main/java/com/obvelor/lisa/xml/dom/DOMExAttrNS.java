package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * A DOM AttrNS with the addition of location data.
 */
public class DOMExAttrNS extends AttrNSImpl implements INodePosition {
    /**
     * Null until DOMExParser.startElement sets it from the owning element's start tag.
     */
    private Span attributeSpan;

    /**
     * Constructor without a local name.
     */
    protected DOMExAttrNS(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName) {
        // Reached from DOMExDocument.createAttributeNS when no local name is given.
        super(ownerDoc, namespaceURI, qualifiedName);
    }

    /**
     * Constructor
     */
    public DOMExAttrNS(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName, String localName) {
        super(ownerDoc, namespaceURI, qualifiedName, localName);
    }

    /**
     * Return the <i>content</i> Span for this AttrNS.
     *
     * @return the Span
     */
    public Span getSpan() {
        return attributeSpan;
    }

    /**
     * Set the <i>content</i> Span of this AttrNS.
     *
     * @param attributeSpan the Span to set.
     */
    public void setSpan(Span attributeSpan) {
        this.attributeSpan = attributeSpan;
    }

}
