// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.ext;

import java.util.Properties;

public interface ServerDataProvider {

    Properties getServerProperties(String serverName);

    boolean supportsEvents();

    void setServerDataEventListener(ServerDataEventListener listener);
}
