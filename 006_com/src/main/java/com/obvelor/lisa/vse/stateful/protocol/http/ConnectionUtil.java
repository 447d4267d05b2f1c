package com.obvelor.lisa.vse.stateful.protocol.http;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Utility class for Socket connections related checks.
 *
 */
public class ConnectionUtil
{

    /**
     * Tries to connect to InetSocketAddress to check its availability. Closes
     * the socket right away.
     *
     * @param addr
     *            InetSocketAddress to check
     * @return true if socket connection is available
     */
    @SuppressWarnings("squid:HiddenFieldCheck")
    public static boolean isPortStillActive(InetSocketAddress addr)
    {
        try (Socket ignored = new Socket(addr.getAddress(), addr.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
