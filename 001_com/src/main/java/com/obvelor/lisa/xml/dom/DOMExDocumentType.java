/*
 * Extends the Xerces DocumentType node with a Span field that getSpan and setSpan read and write
 * unchanged, to meet INodePosition.
 */
package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentTypeImpl;

/**
 * DOMExDocumentType adds a span indicating the entire DocumentType declaration.
 *
 */
public class DOMExDocumentType extends DocumentTypeImpl implements INodePosition {

    public DOMExDocumentType(CoreDocumentImpl ownerDocument, String name) {
        super(ownerDocument, name);
    }

    /**
     * Also passes the public and system identifiers to the Xerces constructor.
     */
    public DOMExDocumentType(CoreDocumentImpl ownerDocument, String name, String publicID, String systemID) {
        super(ownerDocument, name, publicID, systemID);
    }

    /**
     * Null until setSpan is called; no constructor sets it.
     */
    private Span span;

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }
}
