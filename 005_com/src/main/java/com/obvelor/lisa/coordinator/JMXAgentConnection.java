package com.obvelor.lisa.coordinator;

import java.util.Hashtable;

/**
 * The JMX agent of a server process: its MBean server and the objects bound in it.
 */
public interface JMXAgentConnection {

    /** Starts the MBean server, reachable through JMX/RMI under the server name. */
    void startMBeanServer(String serverName);

    /** Registers the object as an MBean named by the domain and the key properties. */
    @SuppressWarnings("rawtypes")
    void bindJMXObject(String domain, Hashtable params, Object obj);
}
