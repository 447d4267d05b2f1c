/*
 * Stand-in for org.wsi.test.log.LogReader of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a monitor log and hands each message entry to a handler.
 */
package org.wsi.test.log;

import java.io.Reader;

import org.wsi.WSIException;

public interface LogReader {
    void readLog(String logName, MessageEntryHandler handler) throws WSIException;

    void readLog(Reader reader, MessageEntryHandler handler) throws WSIException;
}
