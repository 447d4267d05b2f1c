package com.obvelor.lisa.web.tcpproxy;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * SSL sockets without keys of our own, for connecting to servers (accepting their certificates,
 * see InsecureSSLContextFactory). Connections to servers go through the chained proxy of the
 * HttpProxyInfo when one is set for the host.
 */
public class ClientSSLSocketFactory implements TCPProxySSLSocketFactory {

    private final SSLContext sslContext;
    private final HttpProxyInfo httpProxyInfo;

    public ClientSSLSocketFactory(HttpProxyInfo httpProxyInfo) throws InsecureSSLContextFactory.CreateException {
        this.sslContext = new InsecureSSLContextFactory(null).create(false, false);
        this.httpProxyInfo = httpProxyInfo;
    }

    @Override
    public ServerSocket createServerSocket(EndPoint localEndPoint, int timeoutMs) throws IOException {
        InetAddress addr = null;
        String host = localEndPoint.getHost();
        if (host != null && !host.equals("*") && !"localhost".equalsIgnoreCase(host)) {
            addr = InetAddress.getByName(host);
        }
        ServerSocket ss = sslContext.getServerSocketFactory().createServerSocket(localEndPoint.getPort(), 50, addr);
        ss.setSoTimeout(timeoutMs);
        return ss;
    }

    @Override
    public Socket createClientSocket(EndPoint remoteEndPoint) throws IOException {
        EndPoint proxy = httpProxyInfo == null ? null : httpProxyInfo.getProxyFor(remoteEndPoint.getHost(), true);
        if (proxy == null) {
            return sslContext.getSocketFactory().createSocket(remoteEndPoint.getHost(), remoteEndPoint.getPort());
        }
        Socket tunnel = TCPProxySocketFactoryImplementation.openTunnel(proxy, remoteEndPoint,
                httpProxyInfo.getProxyUserName(), httpProxyInfo.getProxyPassword());
        return createClientSocket(tunnel, remoteEndPoint);
    }

    @Override
    public Socket createClientSocket(Socket sock, EndPoint remoteEndPoint) throws IOException {
        return sslContext.getSocketFactory().createSocket(sock, remoteEndPoint.getHost(), remoteEndPoint.getPort(), true);
    }
}
