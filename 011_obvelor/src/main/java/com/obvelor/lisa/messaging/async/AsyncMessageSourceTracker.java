/*
 * Records the sources that one receiver is attached to, so the receiver can detach from all of
 * them at once or detach and reattach to each. The list is guarded by the tracker's own lock.
 * Calls into the sources are made after the lock is released, on a snapshot of the list.
 */
package com.obvelor.lisa.messaging.async;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

class AsyncMessageSourceTracker<M, D> {
    private final AsyncMessageReceiver<M, D> receiver;
    private final List<AsyncMessageSource<M, D>> asyncMessageSources;

    protected AsyncMessageSourceTracker(AsyncMessageReceiver<M, D> receiver) {
        this.receiver = receiver;
        asyncMessageSources = new LinkedList<AsyncMessageSource<M, D>>();
    }
    
    public void registerAsyncMessageSource(AsyncMessageSource<M, D> asyncMessageSource) {
        synchronized (this) {
            asyncMessageSources.add(asyncMessageSource);
        }
        // The source is listed before the receiver is attached, and attaching happens outside the
        // lock.
        asyncMessageSource.addAsyncReceiver(receiver);
    }

    public void unregisterAsyncMessageSources() {
        final ArrayList<AsyncMessageSource<M, D>> copy;
        synchronized (this) {
            copy = new ArrayList<AsyncMessageSource<M, D>>(asyncMessageSources);
            // Clearing inside the same lock as the copy means a source registered later is kept
            // and is not detached by this call.
            asyncMessageSources.clear();
        }
        for (AsyncMessageSource<M, D> asyncMessageSource : copy) {
            asyncMessageSource.removeAsyncReceiver(receiver);
        }
    }
    
    public void reregisterAsyncMessageSources() {
        final ArrayList<AsyncMessageSource<M, D>> copy;
        synchronized (this) {
            copy = new ArrayList<AsyncMessageSource<M, D>>(asyncMessageSources);
        }
        for (AsyncMessageSource<M, D> asyncMessageSource : copy) {
            // Each source gets a remove and then an add in list order. The tracked list itself is
            // left unchanged.
            asyncMessageSource.removeAsyncReceiver(receiver);
            asyncMessageSource.addAsyncReceiver(receiver);
        }
    }
}
