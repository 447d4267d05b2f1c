// Stand-in for the SAP Java Connector (JCo 3), which no package registry serves: only the members the code calls.
package com.sap.conn.jco.ext;

import java.util.Properties;

/** Holds the one registered destination and server data provider, as the connector does. */
public final class Environment {

    private static DestinationDataProvider destinationDataProvider;
    private static ServerDataProvider serverDataProvider;

    private Environment() {
    }

    public static synchronized void registerDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != null) {
            throw new IllegalStateException("DestinationDataProvider already registered");
        }
        destinationDataProvider = provider;
    }

    public static synchronized void unregisterDestinationDataProvider(DestinationDataProvider provider) {
        if (destinationDataProvider != provider) {
            throw new IllegalStateException("The DestinationDataProvider is not the registered one");
        }
        destinationDataProvider = null;
    }

    public static synchronized void registerServerDataProvider(ServerDataProvider provider) {
        if (serverDataProvider != null) {
            throw new IllegalStateException("ServerDataProvider already registered");
        }
        serverDataProvider = provider;
    }

    public static synchronized Properties getDestinationProperties(String name) {
        return destinationDataProvider == null ? null : destinationDataProvider.getDestinationProperties(name);
    }

    public static synchronized Properties getServerProperties(String name) {
        return serverDataProvider == null ? null : serverDataProvider.getServerProperties(name);
    }
}
