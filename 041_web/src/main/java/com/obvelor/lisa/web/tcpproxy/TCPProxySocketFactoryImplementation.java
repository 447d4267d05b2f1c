package com.obvelor.lisa.web.tcpproxy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Plain sockets. Server connections go through the chained HTTP proxy of the HttpProxyInfo (a
 * CONNECT tunnel) when one is set for the host.
 */
public class TCPProxySocketFactoryImplementation implements TCPProxySocketFactory {

    private final HttpProxyInfo httpProxyInfo;

    public TCPProxySocketFactoryImplementation() {
        this(null);
    }

    public TCPProxySocketFactoryImplementation(HttpProxyInfo httpProxyInfo) {
        this.httpProxyInfo = httpProxyInfo;
    }

    @Override
    public ServerSocket createServerSocket(EndPoint localEndPoint, int timeoutMs) throws IOException {
        InetAddress addr = null;
        String host = localEndPoint.getHost();
        if (host != null && !host.equals("*") && !"localhost".equalsIgnoreCase(host)) {
            addr = InetAddress.getByName(host);
        }
        ServerSocket ss = new ServerSocket(localEndPoint.getPort(), 50, addr);
        ss.setSoTimeout(timeoutMs);
        return ss;
    }

    @Override
    public Socket createClientSocket(EndPoint remoteEndPoint) throws IOException {
        EndPoint proxy = httpProxyInfo == null ? null : httpProxyInfo.getProxyFor(remoteEndPoint.getHost(), false);
        if (proxy == null) {
            return new Socket(remoteEndPoint.getHost(), remoteEndPoint.getPort());
        }
        return openTunnel(proxy, remoteEndPoint, httpProxyInfo.getProxyUserName(), httpProxyInfo.getProxyPassword());
    }

    /**
     * A socket to the target through an HTTP proxy's CONNECT method.
     */
    static Socket openTunnel(EndPoint proxy, EndPoint target, String user, String password) throws IOException {
        Socket s = new Socket(proxy.getHost(), proxy.getPort());
        try {
            StringBuilder req = new StringBuilder();
            req.append("CONNECT ").append(target.getHost()).append(':').append(target.getPort()).append(" HTTP/1.1\r\n");
            req.append("Host: ").append(target.getHost()).append(':').append(target.getPort()).append("\r\n");
            if (user != null && !user.isEmpty()) {
                String token = Base64.getEncoder().encodeToString((user + ":" + (password == null ? "" : password)).getBytes(StandardCharsets.ISO_8859_1));
                req.append("Proxy-Authorization: Basic ").append(token).append("\r\n");
            }
            req.append("\r\n");
            OutputStream out = s.getOutputStream();
            out.write(req.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            String head = readHead(s.getInputStream());
            String status = head.split("\r\n", 2)[0];
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].startsWith("2")) {
                throw new IOException("Proxy " + proxy + " refused CONNECT to " + target + ": " + status);
            }
        } catch (IOException e) {
            s.close();
            throw e;
        }
        return s;
    }

    /** Reads up to and including the blank line that ends an HTTP head. */
    static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int state = 0;
        int c;
        while ((c = in.read()) != -1) {
            buf.write(c);
            if ((state == 0 || state == 2) && c == '\r') {
                state++;
            } else if (state == 1 && c == '\n') {
                state = 2;
            } else if (state == 3 && c == '\n') {
                break;
            } else {
                state = c == '\r' ? 1 : 0;
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
