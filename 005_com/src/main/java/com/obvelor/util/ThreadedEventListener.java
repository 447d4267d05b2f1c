package com.obvelor.util;

/**
 * Receiver of the events that a {@link ThreadedEventSink} delivers on its worker threads.
 */
public interface ThreadedEventListener {

    void eventReceipt(Object event);
}
