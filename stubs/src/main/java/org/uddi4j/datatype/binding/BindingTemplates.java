/*
 * Stand-in for org.uddi4j.datatype.binding.BindingTemplates of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The binding templates of a service.
 */
package org.uddi4j.datatype.binding;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class BindingTemplates extends UDDIElement {
    private final Vector<BindingTemplate> templates;

    public BindingTemplates(Element e) {
        templates = vector(e, "bindingTemplate", BindingTemplate::new);
    }

    public int size() {
        return templates.size();
    }

    public BindingTemplate get(int index) {
        return templates.get(index);
    }

    public Vector getBindingTemplateVector() {
        return templates;
    }
}
