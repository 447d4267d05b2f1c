/*
 * Stand-in for org.uddi4j.datatype.binding.AccessPoint of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The address of a binding and its URL type (http, https, mailto, ...).
 */
package org.uddi4j.datatype.binding;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class AccessPoint extends UDDIElement {
    private final String text;
    private final String urlType;

    public AccessPoint(Element e) {
        this.text = text(e);
        this.urlType = attr(e, "URLType");
    }

    public String getText() {
        return text;
    }

    public String getURLType() {
        return urlType;
    }
}
