package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Java RMI naming: the local RMI registry the servers' JMX connectors are published in, lookups
 * of RMI names (<code>[rmi://]host[:port]/name</code>) and the text of naming failures.
 */
public final class NamingSupport {
    private static final Log LOG = LogFactory.getLog(NamingSupport.class);

    /** Port of RMI registries when a name gives none. */
    public static final int DEFAULT_RMI_PORT = Registry.REGISTRY_PORT;

    private NamingSupport() {
    }

    /** Port of this process's RMI registry, <code>lisa.rmi.registry.port</code> or 1099. */
    public static int getServerRMIRegistryPort() {
        return Integer.getInteger("lisa.rmi.registry.port", DEFAULT_RMI_PORT).intValue();
    }

    /** Starts an RMI registry on the server port unless one already answers there. */
    public static synchronized void makeSureRMINamingIsUp() throws RemoteException {
        int port = getServerRMIRegistryPort();
        try {
            LocateRegistry.getRegistry(port).list();
        } catch (RemoteException notUp) {
            LOG.debug("Starting RMI registry on port " + port);
            LocateRegistry.createRegistry(port);
        }
    }

    public static Registry getRegistry(String host, int port) throws RemoteException {
        return LocateRegistry.getRegistry(host, port);
    }

    /**
     * Names bound in the registry of the RMI name <code>[rmi://]host[:port]/prefix</code> that
     * start with the prefix.
     *
     * @param fullNames give the names as <code>rmi://host:port/name</code> instead of bare names
     */
    public static String[] listAllObjectsBasedOn(String rmiName, boolean fullNames) throws RemoteException {
        String s = rmiName.startsWith("rmi://") ? rmiName.substring(6) : rmiName;
        int slash = s.indexOf('/');
        String hostPort = slash < 0 ? s : s.substring(0, slash);
        String prefix = slash < 0 ? "" : s.substring(slash + 1);
        String host = hostPort;
        int port = DEFAULT_RMI_PORT;
        int colon = hostPort.indexOf(':');
        if (colon >= 0) {
            host = hostPort.substring(0, colon);
            port = Integer.parseInt(hostPort.substring(colon + 1));
        }
        List<String> names = new ArrayList<String>();
        for (String n : getRegistry(host, port).list()) {
            if (n.startsWith(prefix)) {
                names.add(fullNames ? "rmi://" + host + ":" + port + "/" + n : n);
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /** The messages of the failure and its causes, for showing to the user. */
    public static String describeTheProblem(Throwable tw) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = tw; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (sb.length() > 0) {
                sb.append(" :: ");
            }
            sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        }
        return sb.toString();
    }
}
