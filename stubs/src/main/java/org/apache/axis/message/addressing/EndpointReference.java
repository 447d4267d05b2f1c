/*
 * Stand-in for org.apache.axis.message.addressing.EndpointReference (Apache WS-Addressing for Axis 1, not served by any
 * registry). An endpoint reference, by its address (wsa:From, wsa:ReplyTo, wsa:FaultTo). Needs org.apache.axis:axis on the stubs module's class path.
 */
package org.apache.axis.message.addressing;

public class EndpointReference {
    private final String address;

    public EndpointReference(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String toString() {
        return address;
    }
}
