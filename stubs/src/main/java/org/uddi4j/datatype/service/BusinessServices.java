/*
 * Stand-in for org.uddi4j.datatype.service.BusinessServices of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The services of a business entity.
 */
package org.uddi4j.datatype.service;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class BusinessServices extends UDDIElement {
    private final Vector<BusinessService> services;

    public BusinessServices(Element e) {
        services = vector(e, "businessService", BusinessService::new);
    }

    public Vector getBusinessServiceVector() {
        return services;
    }
}
