/*
 * Stand-in for org.wsi.test.log.MessageEntryHandler of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Told of each message entry a log reader reads.
 */
package org.wsi.test.log;

import org.wsi.WSIException;

public interface MessageEntryHandler {
    void processMessageEntry(MessageEntry entry) throws WSIException;
}
