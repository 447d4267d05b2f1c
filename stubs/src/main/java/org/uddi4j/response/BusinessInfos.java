/*
 * Stand-in for org.uddi4j.response.BusinessInfos of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The business infos of a businessList.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class BusinessInfos extends UDDIElement {
    private final Vector<BusinessInfo> items;

    public BusinessInfos(Element e) {
        items = vector(e, "businessInfo", BusinessInfo::new);
    }

    public Vector getBusinessInfoVector() {
        return items;
    }
}
