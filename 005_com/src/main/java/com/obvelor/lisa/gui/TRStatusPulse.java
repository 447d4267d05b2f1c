/*
 * Probes the test registry on each pulse; a failure is logged at debug level and swallowed, so no
 * Exception reaches the pulse caller.
 */
package com.obvelor.lisa.gui;

import com.obvelor.util.PulseCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Checks whether the test registry is responding.
 */
public class TRStatusPulse implements PulseCallback {

    protected static Log cat = LogFactory.getLog(TRStatusPulse.class.getName());

    public void pulse() {
        try {
            TestAdmin.getTestRegistry();
        } catch (Exception e) {
            cat.debug("Failure pulsing the setTestRegistryLabel :: ", e);
        }
    }// pulse
}// TRStatusPulse
