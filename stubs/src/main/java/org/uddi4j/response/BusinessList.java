/*
 * Stand-in for org.uddi4j.response.BusinessList of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to find_business.
 */
package org.uddi4j.response;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class BusinessList extends UDDIElement {
    private final BusinessInfos businessInfos;

    public BusinessList(Element e) {
        Element b = child(e, "businessInfos");
        businessInfos = new BusinessInfos(b == null ? e.getOwnerDocument().createElementNS(XMLNS, "businessInfos") : b);
    }

    public BusinessInfos getBusinessInfos() {
        return businessInfos;
    }
}
