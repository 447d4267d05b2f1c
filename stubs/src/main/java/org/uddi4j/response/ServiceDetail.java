/*
 * Stand-in for org.uddi4j.response.ServiceDetail of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to get_serviceDetail: the services found.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.service.BusinessService;
import org.w3c.dom.Element;

public class ServiceDetail extends UDDIElement {
    private final Vector<BusinessService> items;

    public ServiceDetail(Element e) {
        items = vector(e, "businessService", BusinessService::new);
    }

    public Vector getBusinessServiceVector() {
        return items;
    }
}
