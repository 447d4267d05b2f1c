package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.test.TestExec;

import java.util.concurrent.TimeUnit;

/**
 * Oracle AQ version of the async queue wrapper. It counts the messages taken by consumers, so a
 * listener that dequeues one message at a time can wait on monitor until the count goes past the
 * value it recorded before adding its message.
 */
public class AsyncOracleAqQueueWrapper extends AsyncQueueWrapper {

    /**
     * Guards the message count; notified whenever the count changes.
     */
    public final Object monitor = new Object();

    private long messageCount = 0;
    private boolean destroyed;

    public AsyncOracleAqQueueWrapper(String name, JMSEngine en) {
        super(name, en);
    }

    @Override
    public AsyncQueueWrapper.MessageEntry getNextMessageEntry(long timeout, TimeUnit unit) throws Exception {
        return taken(super.getNextMessageEntry(timeout, unit));
    }

    @Override
    public AsyncQueueWrapper.MessageEntry getNextMessageEntry() throws Exception {
        return taken(super.getNextMessageEntry());
    }

    private AsyncQueueWrapper.MessageEntry taken(AsyncQueueWrapper.MessageEntry msg) {
        if (msg != null) {
            synchronized (monitor) {
                messageCount++;
                monitor.notifyAll();
            }
        }
        return msg;
    }

    /**
     * Long.MAX_VALUE after destroy, which releases every waiting listener.
     */
    public long getMessageCount() {
        synchronized (monitor) {
            return destroyed ? Long.MAX_VALUE : messageCount;
        }
    }

    @Override
    public void destroy(TestExec ts) {
        synchronized (monitor) {
            destroyed = true;
            monitor.notifyAll();
        }
        super.destroy(ts);
    }
}
