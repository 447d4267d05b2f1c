/*
 * Stand-in for org.wsi.test.log.Log of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). A monitor log: the message entries between its opening and closing element.
 */
package org.wsi.test.log;

public interface Log {
    MessageEntry createLogEntry();

    String getStartXMLString(String nsName);

    String getEndXMLString(String nsName);
}
