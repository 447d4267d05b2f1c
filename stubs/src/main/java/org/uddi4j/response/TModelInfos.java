/*
 * Stand-in for org.uddi4j.response.TModelInfos of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The tModel infos of a tModelList.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class TModelInfos extends UDDIElement {
    private final Vector<TModelInfo> items;

    public TModelInfos(Element e) {
        items = vector(e, "tModelInfo", TModelInfo::new);
    }

    public Vector getTModelInfoVector() {
        return items;
    }
}
