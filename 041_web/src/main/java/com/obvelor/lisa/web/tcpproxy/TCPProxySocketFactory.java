package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Makes the sockets of a proxy: the one it listens on and the ones to the servers.
 */
public interface TCPProxySocketFactory {

    ServerSocket createServerSocket(EndPoint localEndPoint, int timeoutMs) throws IOException;

    Socket createClientSocket(EndPoint remoteEndPoint) throws IOException;
}
