/*
 * Stand-in for org.jnetpcap.packet.JFlowKey of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: the key of a flow; no packet can give one.
 */
package org.jnetpcap.packet;

public class JFlowKey {
    protected JFlowKey() {
    }
}
