/*
 * Stand-in for org.uddi4j.response.TModelDetail of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to get_tModelDetail: the tModels found.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.tmodel.TModel;
import org.w3c.dom.Element;

public class TModelDetail extends UDDIElement {
    private final Vector<TModel> items;

    public TModelDetail(Element e) {
        items = vector(e, "tModel", TModel::new);
    }

    public Vector getTModelVector() {
        return items;
    }
}
