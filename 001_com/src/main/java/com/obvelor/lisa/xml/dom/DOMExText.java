package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.TextImpl;

/**
 * This class represents a text node that knows its position in the file
 * it is from.
 */
public class DOMExText extends TextImpl implements INodePosition {

    /** Span. */
    private Span span;

    /**
     * Creates a new <code>DOMExText</code> instance.
     *
     * @param document The document factory for this node.
     * @param data     The value text.
     */
    public DOMExText(CoreDocumentImpl document, String data) {
        super(document, data);
    } // <init>(CoreDocumentImpl,String)

    /**
     * Returns the text span.
     *
     * @return the text span.
     */
    @Override
    public Span getSpan() {
        // Returns null if the parser never set a span for this node.
        return span;
    } // getSpan()Span

    /**
     * Sets the text span.
     *
     * @param span The text span.
     */
    @Override
    public void setSpan(Span span) {
        this.span = span;
    } // setSpan(Span)

} // class DOMExText
