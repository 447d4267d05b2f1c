/*
 * Default factory: each call builds a new DefaultPortServerAdapter, which creates its own port
 * server at the given address.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp.playback;

import java.io.IOException;
import java.net.InetSocketAddress;

public class DefaultPortServerAdapterFactory implements PortServerAdapterFactory {

    public PortServerAdapter createPortServerAdapter(InetSocketAddress theSocketAddress, TCPServer tcpServer)
            throws IOException {
        return new DefaultPortServerAdapter(theSocketAddress, tcpServer);
    }
}
