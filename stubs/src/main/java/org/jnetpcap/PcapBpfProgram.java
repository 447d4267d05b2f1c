/*
 * Stand-in for org.jnetpcap.PcapBpfProgram of jNetPcap 1.x (a Java binding of the native libpcap, not served by any registry).
 * The native capture library is not present here: a compiled filter holder that nothing can fill.
 */
package org.jnetpcap;

public class PcapBpfProgram {
    public PcapBpfProgram() {
    }
}
