// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

/** A thread that dispatches its queue until the queue is destroyed. */
public class TibrvDispatcher extends Thread {

    private final TibrvQueue queue;

    public TibrvDispatcher(TibrvQueue queue) {
        this.queue = queue;
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            for (;;) {
                queue.dispatch();
            }
        } catch (TibrvException e) {
            // the queue was destroyed
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
