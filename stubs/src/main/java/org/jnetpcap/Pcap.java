/*
 * Stand-in for org.jnetpcap.Pcap of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: openOffline() reports that in the error buffer and returns
 * null, as the real library does when a file cannot be opened, so no Pcap instance is ever made.
 */
package org.jnetpcap;

import org.jnetpcap.packet.PcapPacketHandler;

public final class Pcap {
    static final String NOT_PRESENT = "The jNetPcap native packet-capture library is not present";

    private Pcap() {
    }

    public static Pcap openOffline(String file, StringBuilder errbuf) {
        if (errbuf != null) {
            errbuf.setLength(0);
            errbuf.append(NOT_PRESENT).append("; cannot open ").append(file);
        }
        return null;
    }

    public void close() {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public int compile(PcapBpfProgram program, String filter, int optimize, int netmask) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public int setFilter(PcapBpfProgram program) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public String getErr() {
        return NOT_PRESENT;
    }

    public <T> int loop(int count, PcapPacketHandler<T> handler, T user) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }
}
