package com.obvelor.util.xmltree;

import org.w3c.dom.Document;

/**
 * Makes the trees that show XML documents.
 */
public final class DOMTreeFactory {

    private DOMTreeFactory() {
    }

    public static DOMTree createDOMTree(Document document) {
        return new DOMTree(document);
    }
}
