/*
 * Stand-in for org.uddi4j.util.FindQualifiers of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). The find qualifiers of a search.
 */
package org.uddi4j.util;

import java.util.Vector;

public class FindQualifiers {
    private Vector findQualifiers = new Vector();

    public FindQualifiers() {
    }

    public void setFindQualifierVector(Vector v) {
        findQualifiers = v == null ? new Vector() : v;
    }

    public Vector getFindQualifierVector() {
        return findQualifiers;
    }
}
