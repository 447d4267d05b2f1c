/*
 * Stand-in for org.uddi4j.util.TModelBag of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). tModel keys to search by.
 */
package org.uddi4j.util;

import java.util.Vector;

public class TModelBag {
    private Vector<String> tModelKeys = new Vector<String>();

    public Vector<String> getTModelKeyStrings() {
        return tModelKeys;
    }

    public void setTModelKeyStrings(Vector<String> keys) {
        tModelKeys = keys == null ? new Vector<String>() : keys;
    }
}
