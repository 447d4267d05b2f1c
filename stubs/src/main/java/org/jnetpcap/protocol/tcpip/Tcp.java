/*
 * Stand-in for org.jnetpcap.protocol.tcpip.Tcp of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: the TCP header is never bound to a packet, so its
 * payload accessors fail with UnsupportedOperationException.
 */
package org.jnetpcap.protocol.tcpip;

import org.jnetpcap.packet.JHeader;

public class Tcp extends JHeader {
    public Tcp() {
    }

    public int getPayloadLength() {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public int getPayloadOffset() {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }
}
