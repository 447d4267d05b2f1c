/*
 * Stand-in for org.uddi4j.util.KeyedReference of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). A tModelKey / keyName / keyValue triple of a category or identifier bag.
 */
package org.uddi4j.util;

import org.uddi4j.UDDIElement;
import org.w3c.dom.Element;

public class KeyedReference extends UDDIElement {
    private final String tModelKey;
    private final String keyName;
    private final String keyValue;

    public KeyedReference(String keyName, String keyValue, String tModelKey) {
        this.keyName = keyName;
        this.keyValue = keyValue;
        this.tModelKey = tModelKey;
    }

    public KeyedReference(Element e) {
        this(attr(e, "keyName"), attr(e, "keyValue"), attr(e, "tModelKey"));
    }

    public String getTModelKey() {
        return tModelKey;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }
}
