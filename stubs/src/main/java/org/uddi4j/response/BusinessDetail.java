/*
 * Stand-in for org.uddi4j.response.BusinessDetail of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to get_businessDetail: the business entities found.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.business.BusinessEntity;
import org.w3c.dom.Element;

public class BusinessDetail extends UDDIElement {
    private final Vector<BusinessEntity> items;

    public BusinessDetail(Element e) {
        items = vector(e, "businessEntity", BusinessEntity::new);
    }

    public Vector getBusinessEntityVector() {
        return items;
    }
}
