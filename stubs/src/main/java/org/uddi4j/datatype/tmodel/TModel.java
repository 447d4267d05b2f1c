/*
 * Stand-in for org.uddi4j.datatype.tmodel.TModel of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A tModel: key, name, descriptions and overview document.
 */
package org.uddi4j.datatype.tmodel;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.OverviewDoc;
import org.w3c.dom.Element;

public class TModel extends UDDIElement {
    private final String tModelKey;
    private final Name name;
    private final Vector<Description> descriptions;
    private final OverviewDoc overviewDoc;

    public TModel(Element e) {
        tModelKey = attr(e, "tModelKey");
        Element n = child(e, "name");
        name = n == null ? null : new Name(n);
        descriptions = vector(e, "description", Description::new);
        Element o = child(e, "overviewDoc");
        overviewDoc = o == null ? null : new OverviewDoc(o);
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public Name getName() {
        return name;
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public OverviewDoc getOverviewDoc() {
        return overviewDoc;
    }
}
