package com.obvelor.lisa.web.tcpproxy;

/**
 * A host and port: one end of a proxied connection, or an address to listen on.
 */
public final class EndPoint {

    private final String host;
    private final int port;

    public EndPoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EndPoint)) {
            return false;
        }
        EndPoint other = (EndPoint) o;
        return port == other.port && (host == null ? other.host == null : host.equalsIgnoreCase(other.host));
    }

    @Override
    public int hashCode() {
        return (host == null ? 0 : host.toLowerCase().hashCode()) * 31 + port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
