/*
 * Stand-in for org.apache.axis.message.addressing.Action (Apache WS-Addressing for Axis 1, not served by any
 * registry). The wsa:Action header value. Needs org.apache.axis:axis on the stubs module's class path.
 */
package org.apache.axis.message.addressing;

import org.apache.axis.types.URI;

public class Action {
    private final URI uri;

    public Action(URI uri) {
        this.uri = uri;
    }

    public URI getURI() {
        return uri;
    }

    public String toString() {
        return uri.toString();
    }
}
