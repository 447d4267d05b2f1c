/*
 * Stand-in for org.wsi.test.monitor.config.MonitorConfig of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). The monitor's configuration: log file and man-in-the-middle redirect.
 */
package org.wsi.test.monitor.config;

import org.wsi.WSIException;
import org.wsi.util.MessageList;

public interface MonitorConfig {
    void init(MessageList messageList);

    void parseArgs(String[] args) throws WSIException;

    String toXMLString(String nsName);
}
