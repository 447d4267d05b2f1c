package com.obvelor.lisa.xml.dom;

import com.obvelor.lisa.util.Span;

import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;

/**
 * DOMExComment adds a span indicating the comment's position within its parent node.
 *
 */
public class DOMExComment extends CommentImpl implements INodePosition {

    public DOMExComment(CoreDocumentImpl ownerDocument, String data) {
        super(ownerDocument, data);
    }

    /**
     * Null until set from outside.
     */
    private Span span;

    public Span getSpan() {
        return span;
    }

    public void setSpan(Span span) {
        this.span = span;
    }
}
