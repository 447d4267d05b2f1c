package com.obvelor.util;

/**
 * An object that a {@link Monitor} checks at regular times.
 */
public interface MonitoredObject {

    /**
     * @return true while the object is alive and well; false (or an exception) reports it failed
     */
    boolean monitorAlert() throws Exception;
}
