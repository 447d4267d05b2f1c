package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.NetConstants;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

/**
 * Name of a remote server object: <code>protocol://host:port/Name</code>, e.g.
 * <code>tcp://localhost:2010/Registry</code>. A bare name ("Registry") or a partial URL gets the
 * default protocol, our host name and our (or the given default) port.
 */
public class ServiceName implements Serializable {
    private static final long serialVersionUID = 1L;

    private String protocol;
    private String host;
    private int port;
    private String name;

    /**
     * @param fullName a full URL (<code>tcp://host:port/Name</code>), a partial one
     *                 (<code>host:port/Name</code>, <code>host/Name</code>) or a bare name
     */
    public ServiceName(String fullName) {
        this(fullName, -1);
    }

    /**
     * @param fullName    as in {@link #ServiceName(String)}
     * @param defaultPort port used when the name gives none (below 1: our port)
     */
    public ServiceName(String fullName, int defaultPort) {
        parse(fullName, defaultPort);
    }

    public ServiceName(String host, int port, String name) {
        this(null, host, port, name);
    }

    public ServiceName(String protocol, String host, int port, String name) {
        this.protocol = StrUtil.isEmpty(protocol) ? getDefaultProto() : protocol;
        this.host = StrUtil.isEmpty(host) ? getOurHostName() : host;
        this.port = port < 1 ? getOurPort() : port;
        this.name = name;
    }

    private void parse(String s, int defaultPort) {
        String rest = s == null ? "" : s.trim();
        int i = rest.indexOf("://");
        if (i >= 0) {
            protocol = rest.substring(0, i);
            rest = rest.substring(i + 3);
        } else {
            protocol = getDefaultProto();
        }
        String hostPort = null;
        int slash = rest.lastIndexOf('/');
        if (slash >= 0) {
            hostPort = rest.substring(0, slash);
            name = rest.substring(slash + 1);
        } else if (i >= 0) {
            hostPort = rest;
            name = "";
        } else {
            name = rest;
        }
        port = -1;
        if (!StrUtil.isEmpty(hostPort)) {
            int colon = hostPort.lastIndexOf(':');
            if (colon >= 0) {
                host = hostPort.substring(0, colon);
                try {
                    port = Integer.parseInt(hostPort.substring(colon + 1).trim());
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Bad port in service name " + s, e);
                }
            } else {
                host = hostPort;
            }
        }
        if (StrUtil.isEmpty(host)) {
            host = getOurHostName();
        }
        if (port < 1) {
            port = defaultPort > 0 ? defaultPort : getOurPort();
        }
    }

    /** Protocol used when the name gives none. */
    public String getDefaultProto() {
        return NetConstants.getDefaultProtocol();
    }

    /** Port used when the name gives none and no default port is passed. */
    public int getOurPort() {
        return NetConstants.getOurPort();
    }

    /** Host used when the name gives none. */
    public String getOurHostName() {
        return NetConstants.getOurHostName();
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Name of another object reached through the same broker (same protocol, host and port). */
    public ServiceName makeServiceNameFromParent(String childName) {
        return new ServiceName(protocol, host, port, childName);
    }

    /** <code>protocol://host:port</code>: the address of the broker the object is reached through. */
    public String getBaseURI() {
        return protocol + "://" + host + ":" + port;
    }

    /** <code>protocol://host:port/Name</code> */
    public String getFullURL() {
        return getBaseURI() + "/" + name;
    }

    @Override
    public String toString() {
        return getFullURL();
    }

    @Override
    public int hashCode() {
        return getFullURL().toLowerCase().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ServiceName))
            return false;
        ServiceName other = (ServiceName) o;
        return port == other.port && StrUtil.safeString(name).equals(StrUtil.safeString(other.name))
                && StrUtil.safeString(host).equalsIgnoreCase(StrUtil.safeString(other.host))
                && StrUtil.safeString(protocol).equalsIgnoreCase(StrUtil.safeString(other.protocol));
    }
}
