/*
 * Stand-in for org.uddi4j.datatype.OverviewDoc of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). An overview document: descriptions and its URL.
 */
package org.uddi4j.datatype;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class OverviewDoc extends UDDIElement {
    private final Vector<Description> descriptions;
    private final OverviewURL overviewURL;

    public OverviewDoc(Element e) {
        descriptions = vector(e, "description", Description::new);
        Element u = child(e, "overviewURL");
        overviewURL = u == null ? null : new OverviewURL(u);
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public OverviewURL getOverviewURL() {
        return overviewURL;
    }
}
