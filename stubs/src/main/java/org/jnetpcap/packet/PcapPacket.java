/*
 * Stand-in for org.jnetpcap.packet.PcapPacket of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: no packet can be captured or copied.
 */
package org.jnetpcap.packet;

public class PcapPacket extends JPacket {
    public PcapPacket(PcapPacket src) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }
}
