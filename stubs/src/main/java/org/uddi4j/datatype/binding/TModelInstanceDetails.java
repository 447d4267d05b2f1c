/*
 * Stand-in for org.uddi4j.datatype.binding.TModelInstanceDetails of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The tModel instance infos of a binding.
 */
package org.uddi4j.datatype.binding;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class TModelInstanceDetails extends UDDIElement {
    private final Vector<TModelInstanceInfo> infos;

    public TModelInstanceDetails(Element e) {
        infos = vector(e, "tModelInstanceInfo", TModelInstanceInfo::new);
    }

    public int size() {
        return infos.size();
    }

    public TModelInstanceInfo get(int index) {
        return infos.get(index);
    }

    public Vector getTModelInstanceInfoVector() {
        return infos;
    }
}
