/*
 * Stand-in for org.uddi4j.datatype.Description of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A description, with its xml:lang.
 */
package org.uddi4j.datatype;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class Description extends UDDIElement {
    private final String text;
    private final String lang;

    public Description(Element e) {
        this.text = text(e);
        this.lang = attr(e, "xml:lang");
    }

    public String getText() {
        return text;
    }

    public String getLang() {
        return lang;
    }
}
