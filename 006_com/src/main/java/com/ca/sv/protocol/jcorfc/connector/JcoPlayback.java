/*
 * Bridges incoming RFC calls to consumer threads for playback. It builds one JcoInboundConnector
 * with a single connection and uses itself as function handler, template provider and error,
 * exception and state listener. handleRequest turns each call into a Request and queues a
 * PendingFunction with a one-slot reply queue. It then blocks up to 60 seconds for a reply, while
 * consumers poll getNextPendingFunction. The server runs while at least one interested party is
 * registered.
 */
package com.ca.sv.protocol.jcorfc.connector;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.sap.conn.jco.AbapClassException;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoFunctionTemplate;
import com.sap.conn.jco.server.JCoServer;
import com.sap.conn.jco.server.JCoServerContext;
import com.sap.conn.jco.server.JCoServerContextInfo;
import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerFunctionHandler;
import com.sap.conn.jco.server.JCoServerState;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JcoPlayback implements JCoServerErrorListener, JCoServerStateChangedListener, JcoTemplateProvider, JCoServerFunctionHandler, JCoServerExceptionListener {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
    private static final Logger log = LoggerFactory.getLogger(JcoPlayback.class);

    private final JcoInboundConnector inbound;
    /**
     * Templates served to the inbound connector by name. addTemplate must run before
     * registerFunction for the same name, because a lookup of an unknown name returns null.
     */
    private Map<String, JCoFunctionTemplate> templates = new HashMap<String, JCoFunctionTemplate>();
    /**
     * This is a list, not a set: a party registered twice is stored twice and must deregister
     * twice before the server stops.
     */
    private Collection<Object> interested = new LinkedList<Object>();
    /**
     * Written under the lock but read without it by isRunning, hence volatile.
     */
    private volatile boolean running;
    /**
     * Unbounded hand-off from the JCo server threads in handleRequest to the consumers of
     * getNextPendingFunction.
     */
    private BlockingQueue<PendingFunction> pending = new LinkedBlockingQueue<PendingFunction>();

    protected JcoPlayback(String client) throws JCoException {
        this.inbound = new JcoInboundConnector.Builder().listenTo(client).publishErrorsTo(this).publishExceptionsTo(this).publishStateChangesTo(this).setConnectionCount(1).getTemplatesFrom(this).processTidsWith(new StubTIDHandler()).handleFunctionsWith(this).build();
    }

    /**
     * Returns the result of start, so false means the server did not reach ALIVE. The party stays
     * registered, and the next registration tries to start again.
     */
    public synchronized boolean registerInterest(Object interestedParty) {
        log.debug("{} registered interest on {}", interestedParty, this);
        interested.add(interestedParty);
        return start();
    }

    private synchronized boolean start() {
        if (running) {
            return true;
        }
        log.debug("Playback starting {}", this);
        running = inbound.start();
        return running;
    }

    /**
     * Removing a party that was never registered changes nothing. If the list is then empty,
     * shutdown still runs, and it does nothing when the server is already stopped.
     */
    public synchronized boolean deregisterInterest(Object interestedParty) {
        log.debug("{} deregistering interest on {}", interestedParty, this);
        interested.remove(interestedParty);
        if (interested.isEmpty()) {
            return shutdown();
        }
        return true;
    }

    private synchronized boolean shutdown() {
        if (!this.running) {
            return true;
        }
        // Cleared before stopping, so isRunning reports false even while stop is still in
        // progress.
        this.running = false;
        log.debug("Shutting down");
        return inbound.stop();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Returns null after 250 ms with nothing queued and also when interrupted, so callers must
     * poll in a loop.
     */
    public PendingFunction getNextPendingFunction() {
        try {
            return pending.poll(250, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    public void setCapacity(int capacity) {
        log.debug("Set capacity to {}", capacity);
        inbound.setCapacity(capacity);
    }

    public void addTemplate(JCoFunctionTemplate template) {
        log.debug("Adding template {}", template.getName());
        this.templates.put(template.getName(), template);
    }

    public void registerFunction(String name) throws JCoException {
        log.debug("Registering for function {}", name);
        inbound.registerForFunction(name);
    }

    /*
    *  [JCoServerErrorListener]
    */
    public void serverErrorOccurred(JCoServer server, String connectionId, JCoServerContextInfo serverCtx, Error error) {
        log.error("Server Error Occurred for server {}", server, error);
    }

    public void serverStateChangeOccurred(JCoServer server, JCoServerState oldState, JCoServerState newState) {
        log.info("{} changed state from {} to {}", new Object[]{server, oldState.name(), newState.name()});
    }
    /*
    *  [JCoServerExceptionListener]
    */

    public void serverExceptionOccurred(JCoServer server, String connId, JCoServerContextInfo serverCtx, Exception e) {
        log.error("Server Error Occurred for server {}", server, e);
    }


    // JcoTemplateProvider and JCoServerFunctionHandler
    @Override
    public JCoFunctionTemplate getFunctionTemplate(String functionName) throws JCoException {
        return templates.get(functionName);
    }

    @Override
    public void handleRequest(JCoServerContext serverCtx, JCoFunction function) throws AbapException, AbapClassException {
        if (log.isDebugEnabled()) {
            log.debug("Got an incoming request {}", function.toXML());
        }
        // Capacity 1 holds the single reply for this call.
        LinkedBlockingQueue<JCoFunction> queue = new LinkedBlockingQueue<>(1);
        Request request = JcoRfcToRequest.format(serverCtx, function);
        PendingFunction pendingFunction = new PendingFunction(queue, function, request);

        // The request is queued first; this JCo server thread then blocks until a consumer puts a
        // reply or 60 seconds pass.
        addPendingFunction(pendingFunction);
        JCoFunction result = getResultFromQueue(queue);
        if (result == null) {
            VSE.error(null, "Timed out waiting on response", function.toXML());
            log.error("Timed out waiting on response for {}", function.toXML());
            // The stale entry is removed so no consumer picks up a call whose caller has already
            // been failed; the exception then goes back to the JCo server.
            pending.remove(pendingFunction);
            throw new IllegalStateException("Timed out waiting on response");
        }
        if (log.isDebugEnabled()) {
            log.debug("After handleRequest, function is {}", function.toXML());
        }

    }

    private JCoFunction getResultFromQueue(LinkedBlockingQueue<JCoFunction> queue) {
        JCoFunction result = null;
        // Each interruption restarts a full 60-second poll, so the total wait can exceed 60
        // seconds.
        do {
            try {
                // null after the timeout
                result = queue.poll(60, TimeUnit.SECONDS);
                break;
            } catch (InterruptedException e) {
                // try again
            }

        } while (true);
        return result;
    }

    private void addPendingFunction(PendingFunction pendingFunction) {
        // put on this unbounded queue does not wait for space; the loop retries only when the
        // thread is interrupted.
        do {
            try {
                pending.put(pendingFunction);
                break;
            } catch (InterruptedException e) {
                // try again
            }

        } while (true);
    }
}
