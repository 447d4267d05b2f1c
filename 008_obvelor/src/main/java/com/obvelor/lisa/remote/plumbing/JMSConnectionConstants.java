package com.obvelor.lisa.remote.plumbing;

import com.obvelor.lisa.remote.utils.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

/**
 * Address of the agent broker (default <code>tcp://localhost:2009</code>; the system properties
 * <code>lisa.pathfinder.broker.host</code> and <code>lisa.pathfinder.broker.port</code> change it) and the role of this process on it: agent, broker,
 * console or developer console.
 */
public final class JMSConnectionConstants {

    private static final String DEFAULT_BROKER = "tcp://localhost:2009";
    private static final String LOCAL_CONNECTION = "vm://lisa.pathfinder.broker";

    /**
     * Packages whose classes an object message on the agent broker may hold: the program's, the JDK's, and
     * the JDK's proxy classes (jdk.proxyN) of the agent objects that {@link JMSInvocationHandler#wrap(Object)} sends.
     */
    public static final List<String> TRUSTED_PACKAGES = Arrays.asList("com.obvelor", "com.ca", "java", "javax", "jdk");

    private static final int AGENT = 1;
    private static final int BROKER = 2;
    private static final int CONSOLE = 4;
    private static final int DEV = 8;

    private static volatile String s_brokerConnection = "tcp://" + System.getProperty("lisa.pathfinder.broker.host", "localhost") + ":"
            + System.getProperty("lisa.pathfinder.broker.port", "2009");
    private static volatile int s_roles;

    private JMSConnectionConstants() {
    }

    public static String getBrokerConnection() {
        return s_brokerConnection;
    }

    /**
     * @param url the broker URL, e.g. <code>tcp://host:2009</code> (a bare host:port gets tcp://)
     * @throws URISyntaxException if the URL is not valid; the connection is then left unchanged
     */
    public static void setBrokerConnection(String url) throws URISyntaxException {
        if (url == null || url.trim().length() == 0) {
            s_brokerConnection = DEFAULT_BROKER;
            return;
        }
        url = url.trim();
        url = url.indexOf("://") < 0 ? "tcp://" + url : url;
        new URI(url);
        s_brokerConnection = url;
    }

    private static URI brokerUri() {
        String url = s_brokerConnection;
        int q = url.indexOf('?');
        try {
            return new URI(q < 0 ? url : url.substring(0, q));
        } catch (Exception e) {
            return URI.create(DEFAULT_BROKER);
        }
    }

    public static String getBrokerHost() {
        String host = brokerUri().getHost();
        return host == null ? "localhost" : host;
    }

    public static int getBrokerPort() {
        int port = brokerUri().getPort();
        return port < 0 ? 2009 : port;
    }

    public static boolean isBrokerSSL() {
        return s_brokerConnection.toLowerCase().startsWith("ssl");
    }

    /** In-process address of the broker this process runs. */
    public static String getLocalConnection() {
        return LOCAL_CONNECTION;
    }

    /**
     * The broker URL with a loopback or wildcard host replaced by an address others can reach
     * (for discovery announcements).
     */
    public static String getNonLoopbackBrokerConnection() {
        String host = getBrokerHost();
        try {
            InetAddress a = InetAddress.getByName(host);
            if (!a.isLoopbackAddress() && !a.isAnyLocalAddress()) {
                return s_brokerConnection;
            }
            String other = nonLoopbackAddress();
            if (other == null) {
                return s_brokerConnection;
            }
            URI u = brokerUri();
            return u.getScheme() + "://" + other + ":" + getBrokerPort();
        } catch (Exception e) {
            return s_brokerConnection;
        }
    }

    private static String nonLoopbackAddress() throws Exception {
        for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e != null && e.hasMoreElements();) {
            NetworkInterface ni = e.nextElement();
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (Enumeration<InetAddress> a = ni.getInetAddresses(); a.hasMoreElements();) {
                InetAddress ia = a.nextElement();
                if (ia instanceof Inet4Address && !ia.isLoopbackAddress()) {
                    return ia.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * After a failed connect: a wildcard host (0.0.0.0) names no broker to connect to, so the
     * connection is pointed at this machine.
     */
    public static void reconfigureBrokerConnectionOnError(Exception ex, Log log) {
        if ("0.0.0.0".equals(getBrokerHost())) {
            URI u = brokerUri();
            String url = u.getScheme() + "://localhost:" + getBrokerPort();
            if (log != null) {
                log.warn("Broker connection " + s_brokerConnection + " failed (" + ex + "), trying " + url);
            }
            s_brokerConnection = url;
        }
    }

    /**
     * Makes this thread load the JMS classes through the agent's own class loader; on the boot class path that is
     * null, which the JMS factory finder cannot search, so the system class loader (which reaches it) is used.
     */
    public static void setClientSideContext() {
        ClassLoader cl = JMSConnectionConstants.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(cl != null ? cl : ClassLoader.getSystemClassLoader());
    }

    public static void setAgentProcess() {
        s_roles |= AGENT;
    }

    public static boolean isAgentProcess() {
        return (s_roles & AGENT) != 0;
    }

    public static void setBrokerProcess() {
        s_roles |= BROKER;
    }

    public static void unsetBrokerProcess() {
        s_roles &= ~BROKER;
    }

    public static boolean isBrokerProcess() {
        return (s_roles & BROKER) != 0;
    }

    public static void setConsoleProcess() {
        s_roles |= CONSOLE;
    }

    public static boolean isConsoleProcess() {
        return (s_roles & CONSOLE) != 0;
    }

    public static void setDevProcess() {
        s_roles |= DEV;
    }

    public static boolean isDevProcess() {
        return (s_roles & DEV) != 0;
    }

    /** The standalone developer console. */
    public static boolean isStandalone() {
        return isDevProcess();
    }

    /** Whether this JVM runs the program itself (its engine classes are present), not an agent in another application. */
    public static boolean isLisaProcess() {
        if (isAgentProcess()) {
            return false;
        }
        try {
            Class.forName("com.obvelor.lisa.test.TestExec", false, JMSConnectionConstants.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether this JVM was started to run the agent's bootstrap script. */
    public static boolean isInBootstrapScript() {
        return System.getProperty("sun.java.command", "").startsWith("com.obvelor.lisa.remote.Bootstrap");
    }
}
