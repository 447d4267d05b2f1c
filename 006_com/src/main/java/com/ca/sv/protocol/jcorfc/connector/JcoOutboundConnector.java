/*
 * Calls out to a JCo destination by name and also acts as a JcoTemplateProvider backed by that
 * destination's repository. The destination is resolved lazily on first use and cached. invalidate
 * drops it so the next call looks it up again, and checkConnection pings it.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.annotations.NonNls;
import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoOutboundConnector implements JcoTemplateProvider {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoOutboundConnector.class);

    private final String destinationName;
    private final AtomicReference<JCoDestination> destinationReference = new AtomicReference<>();

    public JcoOutboundConnector(String destinationName) {
        this.destinationName = destinationName;
    }

    /**
     * This is a check-then-set without compare-and-set. Two threads racing on the first call may
     * both look up the destination, and the last value set is kept.
     */
    private JCoDestination getDestination() throws JCoException {
        JCoDestination destination = destinationReference.get();
        if (destination == null) {
            destination = JCoDestinationManager.getDestination(destinationName);
            destinationReference.set(destination);
        }
        return destination;
    }

    @Override
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        log.debug("Getting function template for {}", functionName);
        // A JCoException from resolving the destination or reading its repository propagates to
        // the caller.
        JCoFunctionTemplate result = getDestination().getRepository().getFunctionTemplate(functionName);
        log.debug("Found template {}", result);
        return result;
    }

    /**
     * Runs the function synchronously against the destination. The function is logged as XML
     * before and after, so the debug log shows how its parameters change.
     */
    public void execute(JCoFunction jCoFunction) throws JCoException {
        log.debug("Executing jCoFunction {} on destinationReference {}", jCoFunction.getName(), destinationName);
        logFunctionAsXmlIfDebug("Before execution: {}", jCoFunction);
        jCoFunction.execute(getDestination());
        logFunctionAsXmlIfDebug("After execution: {}", jCoFunction);
    }

    /**
     * toXML is built only when debug logging is on.
     */
    private void logFunctionAsXmlIfDebug(String formatString, JCoFunction jCoFunction) {
        if (log.isDebugEnabled()) {
            log.debug(formatString, jCoFunction.toXML());
        }
    }

    public void invalidate() {
        destinationReference.set(null);
    }

    /**
     * Resolves the destination if needed and pings it; any failure surfaces as a JCoException.
     */
    public void checkConnection() throws JCoException {
        getDestination().ping();
    }
}
