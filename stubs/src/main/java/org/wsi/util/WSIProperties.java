/*
 * Stand-in for org.wsi.util.WSIProperties of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Settings of the tools: a system property of the same name wins; otherwise the tools' defaults (the
 * JDK's DOM builder factory, the Axis transport of UDDI4J).
 */
package org.wsi.util;

import javax.xml.parsers.DocumentBuilderFactory;

public class WSIProperties {
    private WSIProperties() {
    }

    public static String getProperty(String name) {
        String value = System.getProperty(name);
        if (value != null) {
            return value;
        }
        if ("javax.xml.parsers.DocumentBuilderFactory".equals(name)) {
            return DocumentBuilderFactory.newInstance().getClass().getName();
        }
        if ("org.uddi4j.TransportClassName".equals(name)) {
            return "org.uddi4j.transport.ApacheAxisTransport";
        }
        return null;
    }
}
