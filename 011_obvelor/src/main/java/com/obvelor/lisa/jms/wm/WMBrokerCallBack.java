package com.obvelor.lisa.jms.wm;

import COM.activesw.api.client.BrokerCallback;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;

import com.obvelor.lisa.jms.AsyncQueueWrapper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the callback for webMethods post-registration with the Broker.
 */
public class WMBrokerCallBack implements BrokerCallback {

    protected static Log log = LogFactory.getLog(WMBrokerCallBack.class.getName());

    private WMBrokerEngine engine;

    private AsyncQueueWrapper asyncQueueWR;

    private String instanceName;
    
    private boolean disconnected;
    
    private BrokerEvent brokerEventHolder;
    
    private WMBrokerDispatcherThread dispatcher;

    public WMBrokerCallBack(WMBrokerEngine engine, AsyncQueueWrapper asyncQueueWR, String instanceName) {
        this.engine = engine;
        this.asyncQueueWR = asyncQueueWR;
        this.instanceName = instanceName;
    }

    // Events received after disconnect are ignored.
    public synchronized boolean handleBrokerEvent(BrokerClient brokerClient, BrokerEvent brokerEvent, Object brokerObj) {
        // Once disconnect has run, the engine and wrapper fields are null. Returning early here
        // keeps late events from hitting them.
        if (disconnected) {
            if (log.isDebugEnabled()) {
                log.debug("WMBroker: CallBack DISCONNECTED, but received BrokerEvent it Ignored :: " + brokerEvent.toString());
            }
            return false;
        }
        ((AsyncWMBrokerQueueWrapper)asyncQueueWR).addMessage(brokerEvent, engine.getNode().getName());
        if (log.isDebugEnabled()) {
            log.debug("WMBroker: CallBack received BrokerEvent" + instanceName + " >>> receive returned: ");
            log.debug(brokerEvent.toString());
        }
        return true;
    }

    // Starts the given dispatcher on a new thread, disabling any previous one.
    public void registerDispatcher(WMBrokerDispatcherThread _dispatcher) {
        // A disabled dispatcher only stops at the top of its loop, after the blocking dispatch
        // call returns, so for a while the old and new threads may both be running.
        if (dispatcher != null)
            dispatcher.setEnabled(false); // Make Old Dispatcher Die.
        this.dispatcher = _dispatcher; // assign our private var to the current.
        Thread t = new Thread(dispatcher); // create the thread and start it
        t.start();
    }

    /**
     * This is one-way, because nothing sets disconnected back to false. A new callback is needed
     * to receive events again.
     */
    public synchronized void disconnect() {
        if (dispatcher != null)
            dispatcher.setEnabled(false);
        this.disconnected = true;
        this.engine = null;
        this.asyncQueueWR = null;
        this.dispatcher = null;
    }
}
