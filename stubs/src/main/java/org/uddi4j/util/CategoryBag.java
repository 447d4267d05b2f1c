/*
 * Stand-in for org.uddi4j.util.CategoryBag of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The keyed references that categorize an entity.
 */
package org.uddi4j.util;

import java.util.Vector;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class CategoryBag extends UDDIElement {
    private Vector keyedReferences = new Vector();

    public CategoryBag() {
    }

    public CategoryBag(Element e) {
        keyedReferences = vector(e, "keyedReference", KeyedReference::new);
    }

    public Vector getKeyedReferenceVector() {
        return keyedReferences;
    }

    public void setKeyedReferenceVector(Vector v) {
        keyedReferences = v == null ? new Vector() : v;
    }
}
