package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.StrUtil;

import java.net.InetAddress;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Addresses, ports and timeouts of the remote-call layer. Every server process runs its own
 * broker on its port (<code>tcp://host:port</code>); its server objects are named
 * <code>tcp://host:port/Name</code> (see {@link ServiceName}).
 */
public final class NetConstants {
    private static final Log LOG = LogFactory.getLog(NetConstants.class);

    /** App id of the simulator server. */
    public static final int LISA_SIM_ID = 1;
    /** App ids of the servers: simulator, coordinator, registry, VSE. */
    public static final int[] LISA_APP_IDS = { LISA_SIM_ID, 2, 3, 8 };

    /** Milliseconds a remote call waits for its answer. */
    public static final int RPC_TIMEOUT = StrUtil.safeIntValue(System.getProperty("lisa.net.timeout.ms"), 120 * 1000);
    /** Whether messages carry a time to live. */
    public static final boolean EXPIRE_MESSAGES = StrUtil.safeBooleanValue(System.getProperty("lisa.net.expire.messages"), true);
    /** Time to live of a message, when {@link #EXPIRE_MESSAGES}. */
    public static final long MESSAGE_EXPIRY_MS = StrUtil.safeLongValue(System.getProperty("lisa.net.message.expiry.ms"), 10L * RPC_TIMEOUT);

    private static final String DEFAULT_PROTOCOL = "tcp";

    private static volatile ServiceName ourPrimaryName;
    private static volatile String registryUrl;
    private static volatile boolean alwaysRemote;
    private static JMSConnectionFactory connectionFactory;

    private NetConstants() {
    }

    /**
     * Default port of a server program (app id as given to Environment: 1 simulator, 2
     * coordinator, 3 registry, 8 VSE, ...). <code>lisa.net.&lt;appId&gt;.port</code> overrides it.
     */
    public static int getDefaultPort(int appId) {
        int def;
        switch (appId) {
        case 3:
            def = 2010;
            break;
        case 2:
            def = 2011;
            break;
        case 8:
            def = 2013;
            break;
        case LISA_SIM_ID:
            def = 2014;
            break;
        default:
            def = 2020 + Math.max(0, appId);
            break;
        }
        return StrUtil.safeIntValue(System.getProperty("lisa.net." + appId + ".port"), def);
    }

    public static String getDefaultProtocol() {
        return StrUtil.safeString(System.getProperty("lisa.net.default.protocol"), DEFAULT_PROTOCOL);
    }

    /** Port of this process's broker: that of our primary name, else the default of our app. */
    public static int getOurPort() {
        ServiceName sn = ourPrimaryName;
        if (sn != null && sn.getPort() > 0) {
            return sn.getPort();
        }
        return getDefaultPort(Environment.getAppId());
    }

    /**
     * Host name others reach us by: <code>lisa.net.externalIP</code>, else the bind address
     * <code>lisa.net.bindToAddress</code>, else the name of this machine.
     */
    public static String getOurHostName() {
        String ext = System.getProperty("lisa.net.externalIP", "");
        if (!StrUtil.isEmpty(ext)) {
            return ext.trim();
        }
        String bind = getBindAddress();
        if (!"0.0.0.0".equals(bind)) {
            return bind;
        }
        return OSUtils.getHostName();
    }

    /** Address our broker listens on, <code>lisa.net.bindToAddress</code> or all addresses. */
    static String getBindAddress() {
        String bind = System.getProperty("lisa.net.bindToAddress", "");
        return StrUtil.isEmpty(bind) ? "0.0.0.0" : bind.trim();
    }

    /** <code>protocol://host:port</code> of this process's broker. */
    public static String getOurServerBaseUri() {
        return getDefaultProtocol() + "://" + getOurHostName() + ":" + getOurPort();
    }

    public static void setOurPrimaryName(ServiceName sn) {
        ourPrimaryName = sn;
    }

    /** Name of the main server object of this process (a default-named one when none is set). */
    public static ServiceName getOurPrimaryName() {
        ServiceName sn = ourPrimaryName;
        if (sn == null) {
            String app = StrUtil.safeString(Environment.getAppName(), "lisa");
            return new ServiceName(getOurHostName(), getDefaultPort(Environment.getAppId()), app.replace(' ', '_'));
        }
        return sn;
    }

    public static boolean isPrimaryNameSet() {
        return ourPrimaryName != null;
    }

    /** Name of the registry object when none is given. */
    public static String getDefRegistryTarget() {
        return System.getProperty("lisa.registryName", "Registry");
    }

    /** The registry of the properties (auto-connect), else the registry on this machine. */
    public static String getDefaultRegistryUrl() {
        String url = Environment.getDefaultTestRegistryUrl();
        if (StrUtil.isEmpty(url)) {
            url = DEFAULT_PROTOCOL + "://localhost:" + getDefaultPort(3) + "/" + getDefRegistryTarget();
        }
        return url;
    }

    public static void setRegistryUrl(String url) {
        registryUrl = StrUtil.isEmpty(url) ? null : new ServiceName(url, getDefaultPort(3)).getFullURL();
    }

    /** URL of the registry this process works with. */
    public static String getRegistryUrl() {
        String url = registryUrl;
        return url != null ? url : new ServiceName(getDefaultRegistryUrl(), getDefaultPort(3)).getFullURL();
    }

    public static ServiceName getRegistryName() {
        return new ServiceName(getRegistryUrl(), getDefaultPort(3));
    }

    /** When set, no server is treated as living in this process's broker. */
    public static void setAlwaysRemote(boolean b) {
        alwaysRemote = b;
    }

    /**
     * Whether the named server object is reached through this process's own broker: its port is
     * ours, our broker runs, and its host is this machine.
     */
    public static boolean isServerLocal(ServiceName sn) {
        if (alwaysRemote || sn == null || sn.getPort() != getOurPort()) {
            return false;
        }
        JMSConnectionFactory f = connectionFactory;
        if (f == null || !f.isBrokerRunning()) {
            return false;
        }
        return isOurHost(sn.getHost());
    }

    private static boolean isOurHost(String host) {
        if (StrUtil.isEmpty(host) || "localhost".equalsIgnoreCase(host) || host.startsWith("127.") || "0.0.0.0".equals(host)
                || host.equalsIgnoreCase(getOurHostName())) {
            return true;
        }
        try {
            InetAddress a = InetAddress.getByName(host);
            return a.isLoopbackAddress() || a.isAnyLocalAddress() || java.net.NetworkInterface.getByInetAddress(a) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The JMS connection factory of this process: the class named by <code>lisa.net.impl</code>,
     * by default {@link ActiveMQFactory}.
     */
    public static synchronized JMSConnectionFactory getConnectionFactory() throws RemoteException {
        if (connectionFactory == null) {
            String cls = System.getProperty("lisa.net.impl", ActiveMQFactory.class.getName());
            try {
                connectionFactory = (JMSConnectionFactory) Class.forName(cls, true, NetConstants.class.getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOG.error("Could not create the JMS connection factory " + cls, e);
                throw new RemoteException("Could not create the JMS connection factory " + cls, e);
            }
        }
        return connectionFactory;
    }
}
