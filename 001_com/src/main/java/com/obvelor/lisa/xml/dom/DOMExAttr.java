package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * A DOM Attr with the addition of location data.
 */
public class DOMExAttr extends AttrImpl implements INodePosition {
    /**
     * Stays null until the parser assigns it, so callers must allow for a missing span.
     */
    private Span attributeSpan;

    /**
     * No-argument constructor.
     */
    protected DOMExAttr() {
    }

    /**
     * Constructor
     */
    protected DOMExAttr(CoreDocumentImpl ownerDoc, String name) {
        // The owner document must be the one that will hold this node, as with any Xerces node.
        super(ownerDoc, name);
    }

    /**
     * Return the <i>content</i> Span for this Attr.
     *
     * @return the Span
     */
    public Span getSpan() {
        return attributeSpan;
    }

    /**
     * Set the <i>content</i> Span of this Attr.
     *
     * @param attributeSpan the Span to set.
     */
    public void setSpan(Span attributeSpan) {
        this.attributeSpan = attributeSpan;
    }
}
