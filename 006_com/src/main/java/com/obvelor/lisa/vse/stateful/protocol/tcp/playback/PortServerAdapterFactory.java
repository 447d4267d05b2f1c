/*
 * Creates the PortServerAdapter a TCPServer uses for a socket address; creation may throw
 * IOException.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface PortServerAdapterFactory {

    PortServerAdapter createPortServerAdapter(InetSocketAddress theSocketAddress, TCPServer tcpServer)
            throws IOException;
}
