package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import com.obvelor.lisa.vse.sio.PortServer;

/**
 * Adapts the <code>PortServer</code> for use by <code>TCPServer</code>
 */
public interface PortServerAdapter {
    /**
     * Closing the adapter closes the underlying port server.
     */
    void close();

    PortServer getPortServer();
}
