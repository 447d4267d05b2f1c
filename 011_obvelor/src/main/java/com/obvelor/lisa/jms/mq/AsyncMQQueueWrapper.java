/*
 * Queues captured MQ messages and paces the producers that feed it against the consumers that read
 * it. A consumer calling getNextMessageEntry marks itself ready, and on return bumps messageCount
 * if it got a message. Producers wait on this object's monitor until getMessageCount rises above
 * the count they last saw. When listeners are registered the ready gate is skipped, and after
 * destroy the count reads as Long.MAX_VALUE so every waiter is released.
 */
package com.obvelor.lisa.jms.mq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.AsyncQueueWrapperListener;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.test.TestExec;

import java.util.concurrent.TimeUnit;

import javax.jms.MessageListener;

public class AsyncMQQueueWrapper extends AsyncQueueWrapper implements MessageListener {

    private boolean consumerReady = false;
    /**
     * Starts at 1, so a producer whose last seen count is 0 is released as soon as the first
     * consumer becomes ready.
     */
    private long messageCount = 1;
    private boolean destroyed;
    private boolean hasListeners;

    public AsyncMQQueueWrapper(String name, JMSEngine en) {
        super(name, en);
    }

    @Override
    public void addAsyncQueueWrapperListener(AsyncQueueWrapperListener listener) {
        super.addAsyncQueueWrapperListener(listener);
        synchronized(this) {
            hasListeners = true;
        }
    }

    /**
     * Extend the <code>AsyncQueueWrapper</code> to perform special
     * processing on the <code>AsyncQueueWrapper.MessageEntry</code>
     * <code>entry</code> and <code>Object</code> <code>o</code> during
     * a call to <code>AsyncQueueWrapper.addMessage(MessageEntry)</code>.
     *
     * Nothing is done here; reportOnMessageReceived is called from
     * getNextMessageEntry(long, TimeUnit) instead.
     * @param ts
     * @param obj
     */
    @Override
    public void specialMessageProcessing(TestExec ts, Object obj) {
    }

    @Override
    public AsyncQueueWrapper.MessageEntry getNextMessageEntry(long timeout, TimeUnit unit) throws Exception {
        setConsumerReady();
        boolean messageReceived = false;
        AsyncQueueWrapper.MessageEntry msg = null;
        try {
            msg = super.getNextMessageEntry(timeout, unit);
            messageReceived = msg != null;
        } finally {
            // Runs even when the read throws, so the ready flag is always cleared and cannot hold
            // back the next consumer.
            setConsumerDone(messageReceived);
        }

        // The receipt is reported to the engine that captured the entry, using the queue it was
        // read from.
        if ((msg!=null) && (msg instanceof MQMessageEntry)) {
            MQMessageEntry entry = (MQMessageEntry)msg;
            entry.getEngine().reportOnMessageReceived(entry.getQueue(), (MQMessage)entry.getMessage());
        }

        return msg;
    }

    @Override
    public AsyncQueueWrapper.MessageEntry getNextMessageEntry() throws Exception {
        setConsumerReady();
        try {
            return super.getNextMessageEntry();
        } finally {
            // Unlike the timed variant, this always counts as a received message, even if the read
            // throws.
            setConsumerDone(true);
        }
    }

    /**
     * Without listeners only one consumer may be ready at a time: later callers wait until
     * setConsumerDone clears the flag. The notify wakes a thread waiting on this monitor, such as
     * a producer that can now see a non-zero count.
     */
    private synchronized void setConsumerReady() throws InterruptedException {
        if (!hasListeners) {
            while(consumerReady) {
                wait();
            }

            consumerReady = true;
            notify();
        }
    }

    private synchronized void setConsumerDone(boolean messageReceived) {
        consumerReady = false;
        if (messageReceived) {
            messageCount++;
        }
        notifyAll();
    }

    public synchronized long getMessageCount() {
        if (destroyed) {
            return Long.MAX_VALUE;
        }
        // With no listener and no consumer waiting, producers see 0 and keep blocking.
        return (hasListeners || consumerReady) ? messageCount : 0;
    }

    @Override
    public void destroy(TestExec ts) {
        synchronized(this) {
            // Waking all waiters here lets them read Long.MAX_VALUE and stop waiting.
            destroyed = true;
            notifyAll();
        }
        super.destroy(ts);
    }

    public void addMessage(Object msg, String node, MQQueue queue, MQJavaEngine engine) {
        // Null messages are dropped; the others carry their queue and engine so
        // reportOnMessageReceived can be called when the entry is read.
        if (msg != null) {
            super.addMessage(new MQMessageEntry(node, msg, queue, engine));
        }
    }

    public static class MQMessageEntry extends AsyncQueueWrapper.MessageEntry {
        private final MQQueue queue;
        private final MQJavaEngine engine;

        public MQMessageEntry(String node, Object msg, MQQueue queue, MQJavaEngine engine) {
            super(node, msg);
            this.queue = queue;
            this.engine = engine;
        }

        public MQQueue getQueue() {
            return queue;
        }

        public MQJavaEngine getEngine() {
            return engine;
        }

    }
}
