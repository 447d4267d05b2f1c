/*
 * Stand-in for org.jnetpcap.packet.JPacket of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: no packet can be read, so every access fails with
 * UnsupportedOperationException.
 */
package org.jnetpcap.packet;

public abstract class JPacket {
    static final String NOT_PRESENT = "The jNetPcap native packet-capture library is not present";

    /** Decoded state of a packet. */
    public static class State {
        public JFlowKey getFlowKey() {
            throw new UnsupportedOperationException(NOT_PRESENT);
        }
    }

    protected JPacket() {
    }

    public State getState() {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public <T extends JHeader> boolean hasHeader(T header) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }

    public byte getByte(int index) {
        throw new UnsupportedOperationException(NOT_PRESENT);
    }
}
