/*
 * Stand-in for org.uddi4j.response.TModelInfo of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A tModel found by a search: key and name.
 */
package org.uddi4j.response;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Name;
import org.w3c.dom.Element;

public class TModelInfo extends UDDIElement {
    private final String tModelKey;
    private final Name name;

    public TModelInfo(Element e) {
        tModelKey = attr(e, "tModelKey");
        Element n = child(e, "name");
        name = n == null ? null : new Name(n);
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public Name getName() {
        return name;
    }
}
