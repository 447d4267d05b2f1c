/*
 * Stand-in for org.uddi4j.util.DiscoveryURLs of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). Discovery URLs to search by.
 */
package org.uddi4j.util;

import java.util.Vector;

public class DiscoveryURLs {
    private Vector<String> urls = new Vector<String>();

    public Vector<String> getDiscoveryURLStrings() {
        return urls;
    }

    public void setDiscoveryURLStrings(Vector<String> urls) {
        this.urls = urls == null ? new Vector<String>() : urls;
    }
}
