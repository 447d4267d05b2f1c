/*
 * Stand-in for org.wsi.test.monitor.config.MonitorConfigReader of the WS-I Test Tools (the WS-I Basic Profile analyzer and monitor, not served by any
 * registry). Reads a monitor configuration file.
 */
package org.wsi.test.monitor.config;

public interface MonitorConfigReader {
}
