/*
 * Stand-in for com.att.soap.client.CSIReply, a class of the customer application that the CEF VSE
 * interceptor watches (the customer's own code, not in any registry). A SOAP reply as a DOM document.
 */
package com.att.soap.client;

import org.w3c.dom.Document;

public class CSIReply {
    private final Document document;

    public CSIReply(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
