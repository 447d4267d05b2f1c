/*
 * Stand-in for org.uddi4j.datatype.OverviewURL of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The address of an overview document.
 */
package org.uddi4j.datatype;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class OverviewURL extends UDDIElement {
    private final String text;

    public OverviewURL(Element e) {
        this.text = text(e);
    }

    public String getText() {
        return text;
    }
}
