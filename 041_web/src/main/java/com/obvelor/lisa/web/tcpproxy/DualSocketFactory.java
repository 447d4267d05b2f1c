package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Uses one factory for the side facing the clients (the listening socket) and another for the
 * side facing the server, e.g. SSL to the clients and plain to the server.
 */
public class DualSocketFactory implements TCPProxySocketFactory {

    private final TCPProxySocketFactory clientFacing;
    private final TCPProxySocketFactory serverFacing;

    public DualSocketFactory(TCPProxySocketFactory clientFacing, TCPProxySocketFactory serverFacing) {
        this.clientFacing = clientFacing;
        this.serverFacing = serverFacing;
    }

    @Override
    public ServerSocket createServerSocket(EndPoint localEndPoint, int timeoutMs) throws IOException {
        return clientFacing.createServerSocket(localEndPoint, timeoutMs);
    }

    @Override
    public Socket createClientSocket(EndPoint remoteEndPoint) throws IOException {
        return serverFacing.createClientSocket(remoteEndPoint);
    }
}
