/*
 * Stand-in for org.uddi4j.util.FindQualifier of UDDI4J 2.0 (the UDDI v2 client library; uddi4j:uddi4j is not served by any
 * registry here). One find qualifier, such as exactNameMatch or sortByNameAsc.
 */
package org.uddi4j.util;

public class FindQualifier {
    private final String text;

    public FindQualifier(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
