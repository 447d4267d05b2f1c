/*
 * Stand-in for org.uddi4j.datatype.binding.TModelInstanceInfo of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A tModel a binding refers to, with its instance details.
 */
package org.uddi4j.datatype.binding;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class TModelInstanceInfo extends UDDIElement {
    private final String tModelKey;
    private final InstanceDetails instanceDetails;

    public TModelInstanceInfo(Element e) {
        tModelKey = attr(e, "tModelKey");
        Element d = child(e, "instanceDetails");
        instanceDetails = d == null ? null : new InstanceDetails(d);
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public InstanceDetails getInstanceDetails() {
        return instanceDetails;
    }
}
