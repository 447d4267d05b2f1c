/*
 * Stand-in for org.jnetpcap.packet.PcapPacketHandler of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: nothing ever calls a handler.
 */
package org.jnetpcap.packet;

public interface PcapPacketHandler<T> {
    void nextPacket(PcapPacket packet, T user);
}
