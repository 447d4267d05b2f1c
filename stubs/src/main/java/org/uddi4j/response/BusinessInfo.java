/*
 * Stand-in for org.uddi4j.response.BusinessInfo of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A business found by a search: key, names, descriptions and service infos.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;
import org.w3c.dom.Element;

public class BusinessInfo extends UDDIElement {
    private final String businessKey;
    private final Vector<Name> names;
    private final Vector<Description> descriptions;
    private final ServiceInfos serviceInfos;

    public BusinessInfo(Element e) {
        businessKey = attr(e, "businessKey");
        names = vector(e, "name", Name::new);
        descriptions = vector(e, "description", Description::new);
        Element s = child(e, "serviceInfos");
        serviceInfos = s == null ? null : new ServiceInfos(s);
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

    public ServiceInfos getServiceInfos() {
        return serviceInfos;
    }
}
