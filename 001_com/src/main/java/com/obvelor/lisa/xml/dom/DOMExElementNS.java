package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.w3c.dom.DOMException;

/**
 * A DOM ElementNS with the addition of location data.
 */
public class DOMExElementNS extends ElementNSImpl implements ITagPosition {
    /**
     * Null until parsing, and the end span is never set for a self-closing element.
     */
    private Span elementStartTagSpan;
    private Span elementEndTagSpan;

    /**
     * Constructor without a local name.
     */
    protected DOMExElementNS(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName) throws DOMException {
        super(ownerDoc, namespaceURI, qualifiedName);
    }

    /**
     * Constructor
     */
    protected DOMExElementNS(CoreDocumentImpl ownerDoc, String namespaceURI, String qualifiedName, String localName) throws DOMException {
        super(ownerDoc, namespaceURI, qualifiedName, localName);
    }

    /**
     * Return the <i>start tag</i> Span of this ElementNS.
     *
     * @return the Span
     */
    public Span getStartTagSpan() {
        return elementStartTagSpan;
    }

    /**
     * Set the <i>start tag</i> Span of this ElementNS.
     *
     * @param elementStartTagSpan the Span to set.
     */
    public void setStartTagSpan(Span elementStartTagSpan) {
        this.elementStartTagSpan = elementStartTagSpan;
    }

    /**
     * Return the <i>end tag</i> Span of this ElementNS.
     *
     * @return the Span
     */
    public Span getEndTagSpan() {
        return elementEndTagSpan;
    }

    /**
     * Set the <i>end tag</i> Span of this ElementNS.
     *
     * @param elementEndTagSpan the Span to set.
     */
    public void setEndTagSpan(Span elementEndTagSpan) {
        this.elementEndTagSpan = elementEndTagSpan;
    }

    /**
     * Get the overall Span of this ElementNS.
     *
     * @return the overall Span
     */
    public Span getSpan() {
        // The overall span here is only the start tag span, so it excludes content and the end
        // tag.
        return getStartTagSpan();
    }
}
