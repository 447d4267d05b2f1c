/*
 * Stand-in for org.uddi4j.datatype.Name of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A name, with its xml:lang.
 */
package org.uddi4j.datatype;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class Name extends UDDIElement {
    private final String text;
    private final String lang;

    public Name(String text) {
        this(text, null);
    }

    public Name(String text, String lang) {
        this.text = text;
        this.lang = lang;
    }

    public Name(Element e) {
        this(text(e), attr(e, "xml:lang"));
    }

    public String getText() {
        return text;
    }

    public String getLang() {
        return lang;
    }

    public String toString() {
        return text;
    }
}
