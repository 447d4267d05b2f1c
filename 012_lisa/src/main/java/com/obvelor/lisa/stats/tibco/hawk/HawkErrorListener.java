/*
 * Keeps one error listener per string key in a static map and attaches each one to a Hawk
 * AgentMonitor. Console errors it receives are only written to the debug log. addErrorListener
 * creates and registers a listener the first time a key is seen. removeErrorListener drops the key
 * and detaches the listener from the monitor it was registered on.
 */
package com.obvelor.lisa.stats.tibco.hawk;

import COM.TIBCO.hawk.console.hawkeye.AgentMonitor;
import COM.TIBCO.hawk.console.hawkeye.ConsoleError;
import COM.TIBCO.hawk.console.hawkeye.ErrorExceptionEvent;
import COM.TIBCO.hawk.console.hawkeye.ErrorExceptionListener;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Hawk Error Listener
 */

public class HawkErrorListener
        implements ErrorExceptionListener {
    private static Log log = LogFactory.getLog("com."
                                               + "itko."
                                               + "lisa."
                                               + "stats."
                                               + "tibco."
                                               + "hawk."
                                               + "HawkErrorListener");

    /**
     * Private, so new listeners come only from addErrorListener.
     */
    private HawkErrorListener() {
    }

    /**
     * The monitor this listener was attached to.
     */
    private AgentMonitor agentMonitor;

    public void onErrorExceptionEvent(ErrorExceptionEvent ee) {
        ConsoleError ce = ee.getConsoleError();

        // The ConsoleError is passed as the throwable argument of debug; nothing happens when
        // debug logging is off.
        if (log.isDebugEnabled()) log.debug("HAWK Console ERROR Event Received: >>>>", ce);
    }

    private static HashMap listeners = new HashMap();

    public static void addErrorListener(String key, AgentMonitor agentMonitor) {
        if (agentMonitor == null) return;

        // A key already present keeps its first listener and monitor, so a second monitor under
        // that key is not registered.
        HawkErrorListener l = (HawkErrorListener) listeners.get(key);

        if (l == null) {
            l = new HawkErrorListener();
            l.agentMonitor = agentMonitor;
            // The entry is stored before registration, so it stays in the map even if registration
            // throws, and that failure is only logged at debug level.
            listeners.put(key, l);

            try {
                agentMonitor.addErrorExceptionListener(l);
            } catch (Throwable t) {
                if (log.isDebugEnabled()) log.debug("Error adding Error listener: ", t);
            }
        }
    }

    public static void removeErrorListener(String key) {
        // An unknown key returns null and does nothing.
        HawkErrorListener l = (HawkErrorListener) listeners.remove(key);

        if (l != null && l.agentMonitor != null) {
            try {
                l.agentMonitor.removeErrorExceptionListener(l);
            } catch (Throwable t) {
                if (log.isDebugEnabled()) log.debug("Error removing Error listener: ", t);
            }
        }
    }
}
