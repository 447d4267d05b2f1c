/*
 * Stand-in for org.uddi4j.response.ServiceInfo of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A service found by a search: key and names.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Name;
import org.w3c.dom.Element;

public class ServiceInfo extends UDDIElement {
    private final String serviceKey;
    private final String businessKey;
    private final Vector<Name> names;

    public ServiceInfo(Element e) {
        serviceKey = attr(e, "serviceKey");
        businessKey = attr(e, "businessKey");
        names = vector(e, "name", Name::new);
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public Vector getNameVector() {
        return names;
    }
}
