/*
 * Stand-in for org.uddi4j.datatype.binding.InstanceDetails of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Instance details of a tModel instance: descriptions and overview document.
 */
package org.uddi4j.datatype.binding;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.OverviewDoc;
import org.w3c.dom.Element;

public class InstanceDetails extends UDDIElement {
    private final Vector<Description> descriptions;
    private final OverviewDoc overviewDoc;

    public InstanceDetails(Element e) {
        descriptions = vector(e, "description", Description::new);
        Element o = child(e, "overviewDoc");
        overviewDoc = o == null ? null : new OverviewDoc(o);
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public OverviewDoc getOverviewDoc() {
        return overviewDoc;
    }
}
