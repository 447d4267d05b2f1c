package com.obvelor.lisa;

import org.w3c.dom.Document;

/**
 * The kinds of documents, told apart by the name of their root element.
 */
public class DocTypes {

    public static final String RUNDOCTYPE = "Run";
    public static final String SUITEDOCTYPE = "Suite";

    public static boolean isValidRunDoc(Document doc) {
        return isDocOfType(doc, RUNDOCTYPE);
    }

    public static boolean isValidSuiteDoc(Document doc) {
        return isDocOfType(doc, SUITEDOCTYPE);
    }

    private static boolean isDocOfType(Document doc, String type) {
        return doc != null && doc.getDocumentElement() != null && type.equals(doc.getDocumentElement().getTagName());
    }

    public static String getWrongTypeMsg(Document doc, String type) {
        String found = doc == null || doc.getDocumentElement() == null ? null : doc.getDocumentElement().getTagName();
        return "The document is not a " + type + " document (its root element is " + found + ")";
    }
}
