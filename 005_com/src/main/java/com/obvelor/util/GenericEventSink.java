package com.obvelor.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each pushed event to every registered listener, in the order they were added, on the
 * pushing thread.
 */
public class GenericEventSink {

    /** Receiver of the events of a {@link GenericEventSink}. */
    public interface Listener {
        void eventReceipt(Object event);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    /**
     * Delivers the event to each listener now.
     */
    public void pushEvent(Object event) {
        for (Listener l : listeners) {
            l.eventReceipt(event);
        }
    }
}
