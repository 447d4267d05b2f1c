/*
 * Stand-in for org.uddi4j.response.TModelList of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to find_tModel.
 */
package org.uddi4j.response;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class TModelList extends UDDIElement {
    private final TModelInfos tModelInfos;

    public TModelList(Element e) {
        Element t = child(e, "tModelInfos");
        tModelInfos = new TModelInfos(t == null ? e.getOwnerDocument().createElementNS(XMLNS, "tModelInfos") : t);
    }

    public TModelInfos getTModelInfos() {
        return tModelInfos;
    }
}
