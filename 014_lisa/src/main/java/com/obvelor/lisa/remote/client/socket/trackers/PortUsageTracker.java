package com.obvelor.lisa.remote.client.socket.trackers;

import com.obvelor.lisa.remote.client.socket.SocketTracker;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the open connections of this process: local "ip:port" to remote "ip:port".
 */
public class PortUsageTracker extends SocketTracker {

    private static final Map s_ports = new ConcurrentHashMap();

    public static Map getPorts() {
        return s_ports;
    }

    protected void onBind(Socket s, InetAddress host, int port) {
        s_ports.put(normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort(), normalizeIP(s.getInetAddress()) + ":" + s.getPort());
    }

    protected void onConnect(Socket s, InetAddress host, int port) {
        s_ports.put(normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort(), normalizeIP(s.getInetAddress()) + ":" + s.getPort());
    }

    protected void onClose(Socket s, InetAddress host, int port) {
        s_ports.remove(normalizeIP(s.getLocalAddress()) + ":" + s.getLocalPort());
    }
}
