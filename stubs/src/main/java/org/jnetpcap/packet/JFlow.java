/*
 * Stand-in for org.jnetpcap.packet.JFlow of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: a list of the packets of one flow (never filled here).
 */
package org.jnetpcap.packet;

import java.util.ArrayList;
import java.util.List;

public class JFlow {
    private final JFlowKey key;
    private final List<JPacket> packets = new ArrayList<JPacket>();

    public JFlow(JFlowKey key) {
        this.key = key;
    }

    public boolean add(JPacket packet) {
        return packets.add(packet);
    }

    public String toString() {
        return "JFlow " + key + ": " + packets.size() + " packets";
    }
}
