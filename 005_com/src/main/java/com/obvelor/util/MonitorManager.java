package com.obvelor.util;

/**
 * Receives what a {@link Monitor} finds about the objects it watches.
 */
public interface MonitorManager {

    /**
     * Called when a watched object failed its check; the monitor stops watching it.
     *
     * @param event {@link MonitorInfo#ALERT_FAILED} when the check answered false,
     *        {@link MonitorInfo#NO_PULSE} when the check could not be made (it threw)
     * @param mi the watched object
     */
    void monitorEvent(int event, MonitorInfo mi);

    /**
     * Called when the monitor itself can no longer watch.
     */
    void managerFailed();
}
