/*
 * Relays each message it receives straight on to its own registered receivers without queuing it.
 * It is a receiver for upstream sources and a source for downstream receivers at the same time.
 */
package com.obvelor.lisa.messaging.async;

/**
 * A simple pass through relay for messages from Assets.
 * This class is responsible for forwarding incoming messages out to
 * the registered receivers.
 */
public class AsyncMessageForwarder<M, D> extends AbstractAsyncMessageSource<M, D> implements AsyncMessageReceiver<M, D>, AsyncMessageSource<M, D> {

    public static final String TYPE = "com.obvelor.lisa.messaging.async.AsyncMessageForwarder";

    private final AsyncMessageSourceTracker<M, D> tracker;

    public AsyncMessageForwarder() {
        // The tracker is bound to this forwarder; addSource and close both go through it.
        tracker = new AsyncMessageSourceTracker<M, D>(this);
    }

    public void addSource(AsyncMessageSource<M, D> source) {
        tracker.registerAsyncMessageSource(source);
    }

    @Override
    public synchronized boolean closeIfUsedAndEmpty() {
        // Synchronized with close, so the used-and-empty check and the close happen as one step.
        if (!isUsedAndEmpty()) {
            return false;
        }

        close();
        return true;
    }

    @Override
    protected synchronized void close() {
        super.close();

        tracker.unregisterAsyncMessageSources();

        dropMessages();
    }

    @Override
    public boolean put(AsyncMessage<M, D> asyncMessage) {
        // Whether the message is accepted is whatever notifyReceivers reports.
        return notifyReceivers(asyncMessage);
    }

    @Override
    public String toString() {
        return "Forwarder";
    }

}
