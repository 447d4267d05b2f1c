/*
 * Records which store a waiter is polling and which store last reported a message, all under this
 * object's lock. notifyNewMessage records the notifying store and interrupts the poll of the
 * waited store, unless the notifier is that store. startWaiting refuses when another store has
 * notified and the control is interruptible. destroy closes it so later notifications return
 * false. The nonInterrupting flag is only stored here.
 */
package com.obvelor.lisa.messaging.async;

import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

public class AsyncMessageControlImpl<M,D> extends ManagedState implements AsyncMessageControl<M,D> {

    private AsyncMessageStore<M,D> currentlyWaitingStore;
    private AsyncMessageStore<M,D> lastNotifiedStore;
    private boolean interruptible;
    private boolean nonInterrupting;
    private boolean closed;

    @Override
    public synchronized boolean isInterruptible() {
        return this.interruptible;
    }

    @Override
    public synchronized void setInterruptible(boolean interruptible) {
        this.interruptible = interruptible;
    }

    @Override
    public synchronized boolean isNonInterrupting() {
        return this.nonInterrupting;
    }

    @Override
    public synchronized void setNonInterrupting(boolean nonInterrupting) {
        this.nonInterrupting = nonInterrupting;
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NN", justification="Findbugs doesn't like notifying an object where the mutable state is stored in a different object")
    public boolean notifyNewMessage(AsyncMessageStore<M,D> messageStore) {
        AsyncMessageStore<M,D> notifyMessageStore;
        synchronized(this) {
            if (this.closed) return false;
            // A notice from the store already being waited on needs no interrupt and does not
            // change lastNotifiedStore.
            if (messageStore == this.currentlyWaitingStore) return true;
            // A single slot: a later notice from another store replaces this one.
            this.lastNotifiedStore = messageStore;
            notifyMessageStore = this.currentlyWaitingStore;
        }
        if (notifyMessageStore != null) {
            // Called outside the lock, so this object's lock is not held while the store handles
            // the interrupt.
            notifyMessageStore.interruptPoll(this);
        }
        return true;
    }

    @Override
    public synchronized boolean wasNotifiedBy(AsyncMessageStore<M,D> messageStore) {
        return this.lastNotifiedStore == messageStore;
    }

    @Override
    public synchronized boolean startWaiting(AsyncMessageStore<M,D> messageStore) {
        if (!checkWaiting(messageStore)) {
            return false;
        }
        // A store's own earlier notice is cleared when it starts waiting, so it no longer blocks
        // waits on other stores.
        if (messageStore == this.lastNotifiedStore) {
            this.lastNotifiedStore = null;
        }
        this.currentlyWaitingStore = messageStore;
        return true;
    }

    @Override
    public synchronized boolean checkWaiting(AsyncMessageStore<M,D> messageStore) {
        // For example, if store A has notified and a wait on B is checked, the result is false
        // when interruptible and true otherwise. A wait on A itself, or with no notice recorded,
        // is always allowed.
        if (this.lastNotifiedStore != null && this.lastNotifiedStore != messageStore && isInterruptible()) {
            return false;
        }
        return true;
    }

    @Override
    public synchronized void stopWaiting(AsyncMessageStore<M,D> messageStore) {
        // Must be paired with the store passed to startWaiting; any other store raises
        // IllegalStateException.
        if (this.currentlyWaitingStore != messageStore) {
            throw new IllegalStateException("Was waiting on store " + this.currentlyWaitingStore + " but was stopped with store " + messageStore); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        this.currentlyWaitingStore = null;
    }

    @Override
    public synchronized void destroy(TestExec testExec) {
        this.closed = true;
    }

}
