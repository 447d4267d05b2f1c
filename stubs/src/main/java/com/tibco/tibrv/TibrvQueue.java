// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Holds the events for its listeners until dispatch runs them, one at a time. */
public class TibrvQueue {

    private static final Runnable DESTROYED = new Runnable() {
        public void run() {
        }
    };

    private final String name;
    private final BlockingQueue<Runnable> events = new LinkedBlockingQueue<Runnable>();

    public TibrvQueue() {
        this("TibrvQueue");
    }

    TibrvQueue(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void post(Runnable event) {
        events.add(event);
    }

    public void dispatch() throws TibrvException, InterruptedException {
        Runnable event = events.take();
        if (event == DESTROYED) {
            events.add(DESTROYED);
            throw new TibrvException("Queue " + name + " has been destroyed");
        }
        event.run();
    }

    public void destroy() {
        events.add(DESTROYED);
    }
}
