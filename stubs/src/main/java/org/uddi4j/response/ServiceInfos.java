/*
 * Stand-in for org.uddi4j.response.ServiceInfos of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The service infos of a business info.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class ServiceInfos extends UDDIElement {
    private final Vector<ServiceInfo> infos;

    public ServiceInfos(Element e) {
        infos = vector(e, "serviceInfo", ServiceInfo::new);
    }

    public int size() {
        return infos.size();
    }

    public ServiceInfo get(int index) {
        return infos.get(index);
    }

    public Vector getServiceInfoVector() {
        return infos;
    }
}
