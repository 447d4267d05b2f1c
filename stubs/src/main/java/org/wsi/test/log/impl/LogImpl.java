/*
 * Stand-in for org.wsi.test.log.impl.LogImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). A monitor log; its message entries are MessageEntryImpl.
 */
package org.wsi.test.log.impl;

import org.wsi.test.log.Log;
import org.wsi.test.log.MessageEntry;

public class LogImpl implements Log {
    public static final String NAMESPACE = "http://www.ws-i.org/testing/2003/03/log/";

    public MessageEntry createLogEntry() {
        return new MessageEntryImpl();
    }

    public String getStartXMLString(String nsName) {
        if (nsName == null || nsName.isEmpty()) {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<log xmlns=\"" + NAMESPACE + "\">\n";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + nsName + ":log xmlns:" + nsName + "=\"" + NAMESPACE + "\">\n";
    }

    public String getEndXMLString(String nsName) {
        return (nsName == null || nsName.isEmpty()) ? "</log>\n" : "</" + nsName + ":log>\n";
    }
}
