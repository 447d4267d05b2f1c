package com.obvelor.lisa.remote.client.socket;

import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the socket trackers and hands them the socket events while installed. Installed globally
 * it tracks the sockets of every thread; otherwise only those of the threads that installed it.
 */
public final class TrackingSocketImplFactory {

    private static final List s_trackers = new CopyOnWriteArrayList();

    private static volatile boolean s_global;

    private static final ThreadLocal s_local = new ThreadLocal();

    private TrackingSocketImplFactory() {
    }

    public static void addTracker(SocketTracker tracker) {
        if (!s_trackers.contains(tracker)) s_trackers.add(tracker);
    }

    public static void removeTracker(SocketTracker tracker) {
        s_trackers.remove(tracker);
    }

    public static void install(boolean global) {
        if (global) s_global = true;
        else s_local.set(Boolean.TRUE);
    }

    public static void uninstall(boolean global) {
        if (global) s_global = false;
        else s_local.remove();
    }

    public static boolean isInstalled() {
        return s_global || s_local.get() != null;
    }

    public static void fireBind(Socket s, InetAddress host, int port) {
        if (!isInstalled()) return;
        for (Object t : s_trackers) ((SocketTracker) t).onBind(s, host, port);
    }

    public static void fireConnect(Socket s, InetAddress host, int port) {
        if (!isInstalled()) return;
        for (Object t : s_trackers) ((SocketTracker) t).onConnect(s, host, port);
    }

    public static void fireClose(Socket s, InetAddress host, int port) {
        if (!isInstalled()) return;
        for (Object t : s_trackers) ((SocketTracker) t).onClose(s, host, port);
    }

    public static void fireSend(Socket s, byte[] b, int off, int len) {
        if (!isInstalled()) return;
        for (Object t : s_trackers) ((SocketTracker) t).onSend(s, b, off, len);
    }

    public static void fireReceive(Socket s, byte[] b, int off, int len) {
        if (!isInstalled()) return;
        for (Object t : s_trackers) ((SocketTracker) t).onReceive(s, b, off, len);
    }
}
