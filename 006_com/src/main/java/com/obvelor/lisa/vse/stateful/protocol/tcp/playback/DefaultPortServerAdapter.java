/*
 * Wraps a PortServer created at the given socket address for a TCPServer. It registers itself as
 * the port server's close listener, so close notifications are passed back to that TCPServer
 * through serverClosed.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.sio.CloseListener;
import com.obvelor.lisa.vse.sio.PortServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class DefaultPortServerAdapter implements PortServerAdapter, CloseListener {

    private PortServer portServer;
    private TCPServer tcpServer;

    public DefaultPortServerAdapter(InetSocketAddress theSocketAddress, TCPServer theTCPServer) throws IOException {
        tcpServer = theTCPServer;
        portServer = PortServer.createPortServer(theSocketAddress, theTCPServer, null);
        // Registered right after creation, so that closes reported by this port server reach
        // tcpServer.
        portServer.addCloseListener(this);
    }

    public void close() {
        portServer.close();
    }

    /**
     * The parameter shadows the field, so the port server reported by the callback is the one
     * forwarded.
     */
    public void serverClosed(PortServer portServer) {
        tcpServer.serverClosed(portServer);
    }

    public PortServer getPortServer() {
        return portServer;
    }
}
