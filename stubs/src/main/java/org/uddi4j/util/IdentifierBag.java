/*
 * Stand-in for org.uddi4j.util.IdentifierBag of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The keyed references that identify an entity (a search criterion).
 */
package org.uddi4j.util;

import java.util.Vector;

public class IdentifierBag {
    private Vector keyedReferences = new Vector();

    public Vector getKeyedReferenceVector() {
        return keyedReferences;
    }

    public void setKeyedReferenceVector(Vector v) {
        keyedReferences = v == null ? new Vector() : v;
    }
}
