package com.obvelor.lisa.coordinator;

import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * JMX of the server processes: enableJMX starts the process's MBean server (see JMXAgent),
 * bindJMXObject publishes objects in it under the default domain.
 */
public final class MBeanSupport {
    private static final Log LOG = LogFactory.getLog(MBeanSupport.class);

    private static JMXAgentConnection agent;

    private MBeanSupport() {
    }

    /** Starts the MBean server of this process under the server name, once. */
    public static synchronized void enableJMX(String serverName) {
        if (agent != null) {
            return;
        }
        JMXAgent a = new JMXAgent();
        a.startMBeanServer(serverName.replace(':', '_').replace('/', '_'));
        agent = a;
    }

    /** Publishes the object under <code>itko:name=key</code> when JMX is enabled. */
    public static synchronized void bindJMXObject(String key, Object obj) {
        if (agent == null) {
            LOG.debug("JMX not enabled, not binding " + key);
            return;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("name", key);
        agent.bindJMXObject(JMXAgent.DEFAULT_DOMAIN, params, obj);
    }
}
