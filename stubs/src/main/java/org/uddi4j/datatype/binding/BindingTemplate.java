/*
 * Stand-in for org.uddi4j.datatype.binding.BindingTemplate of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A binding of a service: its key, access point and tModel instances.
 */
package org.uddi4j.datatype.binding;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.w3c.dom.Element;

public class BindingTemplate extends UDDIElement {
    private final String bindingKey;
    private final String serviceKey;
    private final Vector<Description> descriptions;
    private final AccessPoint accessPoint;
    private final TModelInstanceDetails tModelInstanceDetails;

    public BindingTemplate(Element e) {
        bindingKey = attr(e, "bindingKey");
        serviceKey = attr(e, "serviceKey");
        descriptions = vector(e, "description", Description::new);
        Element a = child(e, "accessPoint");
        accessPoint = a == null ? null : new AccessPoint(a);
        Element t = child(e, "tModelInstanceDetails");
        tModelInstanceDetails = t == null ? null : new TModelInstanceDetails(t);
    }

    public String getBindingKey() {
        return bindingKey;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public AccessPoint getAccessPoint() {
        return accessPoint;
    }

    public TModelInstanceDetails getTModelInstanceDetails() {
        return tModelInstanceDetails;
    }
}
