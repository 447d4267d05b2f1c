/*
 * Stand-in for org.apache.axis.message.addressing.To (Apache WS-Addressing for Axis 1, not served by any
 * registry). The wsa:To header value. Needs org.apache.axis:axis on the stubs module's class path.
 */
package org.apache.axis.message.addressing;

public class To {
    private final String address;

    public To(String address) {
        this.address = address;
    }

    public String toString() {
        return address;
    }
}
