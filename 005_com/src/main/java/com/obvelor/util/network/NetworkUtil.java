package com.obvelor.util.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Ports and addresses of this machine.
 */
public final class NetworkUtil {

    public static final int MIN_PORT = 1;
    public static final int MAX_PORT = 65535;

    private static final Random RANDOM = new Random();

    private NetworkUtil() {
    }

    /**
     * @return whether a server socket can be opened on the port now
     */
    public static boolean isPortAvailable(int port) {
        if (port < MIN_PORT || port > MAX_PORT)
            return false;
        try (ServerSocket s = new ServerSocket(port)) {
            s.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * @param used ports not to choose
     * @return a port, not among the used ones, that is free now; -1 when none is found
     */
    public static int getRandomPort(Set<Integer> used) {
        int range = MAX_PORT - MIN_PORT + 1;
        int start = RANDOM.nextInt(range);
        for (int i = 0; i < range; i++) {
            int port = MIN_PORT + (start + i) % range;
            if ((used == null || !used.contains(port)) && isPortAvailable(port))
                return port;
        }
        return -1;
    }

    /**
     * @return the addresses of the network interfaces of this machine
     */
    public static List<InetAddress> getAddressList() throws SocketException {
        List<InetAddress> l = new ArrayList<InetAddress>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            l.addAll(Collections.list(ni.getInetAddresses()));
        }
        return l;
    }

    /**
     * @return the name of this machine, "localhost" when it cannot be found
     */
    public static String retrieveLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
