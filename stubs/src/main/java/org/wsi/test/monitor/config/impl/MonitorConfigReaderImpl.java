/*
 * Stand-in for org.wsi.test.monitor.config.impl.MonitorConfigReaderImpl of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a monitor configuration file (never asked here).
 */
package org.wsi.test.monitor.config.impl;

import org.wsi.test.monitor.config.MonitorConfigReader;

public class MonitorConfigReaderImpl implements MonitorConfigReader {
}
