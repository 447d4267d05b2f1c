package com.obvelor.util;

/**
 * An object that {@link Pulse} calls back at its interval (or once, for a one-timer).
 */
public interface PulseCallback {

    /**
     * Called by the pulse thread (or the Swing thread for Swing objects) each time the interval passes.
     */
    void pulse();
}
