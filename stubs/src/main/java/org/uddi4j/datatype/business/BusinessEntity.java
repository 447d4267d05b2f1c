/*
 * Stand-in for org.uddi4j.datatype.business.BusinessEntity of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A business: key, names, descriptions and services.
 */
package org.uddi4j.datatype.business;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.service.BusinessServices;
import org.w3c.dom.Element;

public class BusinessEntity extends UDDIElement {
    private final String businessKey;
    private final Vector<Name> names;
    private final Vector<Description> descriptions;
    private final BusinessServices businessServices;

    public BusinessEntity(Element e) {
        businessKey = attr(e, "businessKey");
        names = vector(e, "name", Name::new);
        descriptions = vector(e, "description", Description::new);
        Element s = child(e, "businessServices");
        businessServices = s == null ? null : new BusinessServices(s);
    }

    public String getBusinessKey() {
        return businessKey;
    }

    /** The first name (UDDI v2 lists the default name first), or null. */
    public Name getDefaultName() {
        return names.isEmpty() ? null : names.get(0);
    }

    public Vector getNameVector() {
        return names;
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public BusinessServices getBusinessServices() {
        return businessServices;
    }
}
