/*
 * Stand-in for org.jnetpcap.packet.JHeader of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: a protocol header that is never bound to a packet.
 */
package org.jnetpcap.packet;

public abstract class JHeader {
    protected static final String NOT_PRESENT = "The jNetPcap native packet-capture library is not present";

    protected JHeader() {
    }
}
