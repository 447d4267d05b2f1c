package com.obvelor.lisa.web.tcpproxy;

/**
 * One direction of a proxied connection: data flows from the local end point to the remote end
 * point. For the request direction the local end is the client, the remote end the server; the
 * response direction is the other end of it.
 */
public final class ConnectionDetails {

    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

    private final EndPoint localEndPoint;
    private final EndPoint remoteEndPoint;
    private final boolean secure;
    private final int id;

    public ConnectionDetails(EndPoint localEndPoint, EndPoint remoteEndPoint, boolean isSecure) {
        this(localEndPoint, remoteEndPoint, isSecure, NEXT_ID.incrementAndGet());
    }

    private ConnectionDetails(EndPoint localEndPoint, EndPoint remoteEndPoint, boolean isSecure, int id) {
        this.localEndPoint = localEndPoint;
        this.remoteEndPoint = remoteEndPoint;
        this.secure = isSecure;
        this.id = id;
    }

    /** Number of the connection, shared by both of its directions; used in logs. */
    public int getId() {
        return id;
    }

    public EndPoint getLocalEndPoint() {
        return localEndPoint;
    }

    public EndPoint getRemoteEndPoint() {
        return remoteEndPoint;
    }

    /** True when the connection to the server uses SSL. */
    public boolean isSecure() {
        return secure;
    }

    /** The same connection seen from the other direction. */
    public ConnectionDetails getOtherEnd() {
        return new ConnectionDetails(remoteEndPoint, localEndPoint, secure, id);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConnectionDetails)) {
            return false;
        }
        ConnectionDetails other = (ConnectionDetails) o;
        return secure == other.secure && same(localEndPoint, other.localEndPoint) && same(remoteEndPoint, other.remoteEndPoint);
    }

    private static boolean same(EndPoint a, EndPoint b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return ((localEndPoint == null ? 0 : localEndPoint.hashCode()) * 31
                + (remoteEndPoint == null ? 0 : remoteEndPoint.hashCode())) * 2 + (secure ? 1 : 0);
    }

    @Override
    public String toString() {
        return localEndPoint + "->" + remoteEndPoint + (secure ? " (SSL)" : "");
    }
}
