/*
 * Collects completed events from task completers and hands them in batches to directory handlers.
 * A single lock covers both storing and notifying, so no event is added while a batch is being
 * delivered and cleared. Equal events stored between two notifications collapse into one, because
 * the store is a set.
 */
package com.obvelor.lisa.vse.byop.utils.fs;

import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class CompleteEventStore {

    private static final Logger log = LoggerFactory.getLogger(CompleteEventStore.class);

    /**
     * Equality covers kind, path and watched directory, so two creations of the same file before
     * the next notification are reported once.
     */
    private final Set<CompletionWatchEvent> completedEvents = new HashSet<>();
    private final Lock lock = new ReentrantLock();

    void storeResult(CompletionWatchEvent event) {
        lock.lock();
        try {
            store(event);
        }
        finally {
            lock.unlock();
        }
    }

    private void store(CompletionWatchEvent event) {
        log.debug("Storing completed event: {}", event);
        completedEvents.add(event);
    }

    /**
     * Handlers run while the lock is held, so storeResult calls block until every handler returns.
     */
    void notifyCallbacks(Set<DirectoryEventHandler> callbacks) {
        lock.lock();
        try {
            notifyAndClearIfNeeded(callbacks);
        }
        finally {
            lock.unlock();
        }
    }

    private void notifyAndClearIfNeeded(Set<DirectoryEventHandler> callbacks) {
        if (!completedEvents.isEmpty()) {
            notifyAndClear(callbacks);
        }
        else {
            log.debug("No events to report.");
        }
    }

    /**
     * The set is cleared only after all handlers return. If one throws, the events stay stored and
     * the exception propagates after the lock is released.
     */
    private void notifyAndClear(Set<DirectoryEventHandler> callbacks) {
        notify(callbacks);
        log.debug("All callbacks notified, resetting store.");
        completedEvents.clear();
    }

    private void notify(Set<DirectoryEventHandler> callbacks) {
        log.debug("Notifying callbacks of stored events.");
        for (DirectoryEventHandler callback : callbacks) {
            // Each handler gets its own immutable snapshot, so handlers cannot change the store's
            // contents.
            callback.processEvents(ImmutableSet.copyOf(completedEvents));
            log.trace("Telling {} about these events: {}", callback, completedEvents);
        }
    }

}
