/*
 * Stand-in for org.uddi4j.response.BindingDetail of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Reply to get_bindingDetail: the binding templates found.
 */
package org.uddi4j.response;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.binding.BindingTemplate;
import org.w3c.dom.Element;

public class BindingDetail extends UDDIElement {
    private final Vector<BindingTemplate> items;

    public BindingDetail(Element e) {
        items = vector(e, "bindingTemplate", BindingTemplate::new);
    }

    public Vector getBindingTemplateVector() {
        return items;
    }
}
