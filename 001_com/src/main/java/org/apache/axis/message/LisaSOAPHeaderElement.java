package org.apache.axis.message;

import org.w3c.dom.Element;

/**
 * A SOAP header element made from a DOM element that can be written exactly as parsed: once
 * marked already serialized, Axis adds no actor/mustUnderstand attributes of its own on output.
 */
public class LisaSOAPHeaderElement extends SOAPHeaderElement {

    private static final long serialVersionUID = 1L;

    public LisaSOAPHeaderElement(Element elem) {
        super(elem);
    }

    public void setAlreadySerialized(boolean alreadySerialized) {
        this.alreadySerialized = alreadySerialized;
    }
}
