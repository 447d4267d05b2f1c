package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.ElementImpl;

/**
 * A DOM Element with the addition of location data.
 */
public class DOMExElement extends ElementImpl implements ITagPosition {
    /**
     * Both spans are null until the parser fills them, and the end span stays null for an empty
     * element written as a self-closing tag.
     */
    private Span elementStartTagSpan;
    private Span elementEndTagSpan;

    /**
     * Constructor
     *
     * @param ownerDoc the owner Document
     * @param tagName  the element name
     */
    public DOMExElement(CoreDocumentImpl ownerDoc, String tagName) {
        // Reached from DOMExDocument.createElement for elements without a namespace.
        super(ownerDoc, tagName);
    }

    /**
     * Return the <i>start tag</i> Span for this Element.
     *
     * @return the Span
     */
    public Span getStartTagSpan() {
        return elementStartTagSpan;
    }

    /**
     * Set the <i>start tag</i> Span of this Element.
     *
     * @param elementStartTagSpan the Span to set.
     */
    public void setStartTagSpan(Span elementStartTagSpan) {
        this.elementStartTagSpan = elementStartTagSpan;
    }

    /**
     * Return the <i>end tag</i> Span for this Element.
     *
     * @return the Span
     */
    public Span getEndTagSpan() {
        return elementEndTagSpan;
    }

    /**
     * Set the <i>end tag</i> Span of this Element.
     *
     * @param elementEndTagSpan the Span to set.
     */
    public void setEndTagSpan(Span elementEndTagSpan) {
        this.elementEndTagSpan = elementEndTagSpan;
    }

}
