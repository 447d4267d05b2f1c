package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.net.Socket;

/**
 * A socket factory making SSL sockets; it can also put SSL on top of an open socket.
 */
public interface TCPProxySSLSocketFactory extends TCPProxySocketFactory {

    Socket createClientSocket(Socket sock, EndPoint remoteEndPoint) throws IOException;
}
