/*
 * Stand-in for org.wsi.util.MessageList of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The name of the message bundle a tool reports with.
 */
package org.wsi.util;

public class MessageList {
    private final String bundleName;

    public MessageList(String bundleName) {
        this.bundleName = bundleName;
    }

    public String getBundleName() {
        return bundleName;
    }
}
