/*
 * Stand-in for org.uddi4j.datatype.service.BusinessService of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A service: key, names, descriptions, bindings and categories.
 */
package org.uddi4j.datatype.service;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.uddi4j.datatype.Description;
import org.uddi4j.datatype.Name;
import org.uddi4j.datatype.binding.BindingTemplates;
import org.uddi4j.util.CategoryBag;
import org.w3c.dom.Element;

public class BusinessService extends UDDIElement {
    private final String serviceKey;
    private final String businessKey;
    private final Vector<Name> names;
    private final Vector<Description> descriptions;
    private final BindingTemplates bindingTemplates;
    private final CategoryBag categoryBag;

    public BusinessService(Element e) {
        serviceKey = attr(e, "serviceKey");
        businessKey = attr(e, "businessKey");
        names = vector(e, "name", Name::new);
        descriptions = vector(e, "description", Description::new);
        Element b = child(e, "bindingTemplates");
        bindingTemplates = b == null ? null : new BindingTemplates(b);
        Element c = child(e, "categoryBag");
        categoryBag = c == null ? null : new CategoryBag(c);
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public Vector getNameVector() {
        return names;
    }

    public Vector getDescriptionVector() {
        return descriptions;
    }

    public BindingTemplates getBindingTemplates() {
        return bindingTemplates;
    }

    public CategoryBag getCategoryBag() {
        return categoryBag;
    }
}
