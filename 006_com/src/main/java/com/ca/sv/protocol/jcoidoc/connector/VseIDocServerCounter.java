/*
 * Reference count for a shared VseIDocServer. The count starts at 1, increment adds one user, and
 * decrementAndGet returns the remaining count. A null server is rejected with
 * IllegalArgumentException.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import java.util.concurrent.atomic.AtomicInteger;

class VseIDocServerCounter {

    private final VseIDocServer server;
    private final AtomicInteger counter;

    VseIDocServerCounter(VseIDocServer server) {
        if (server == null) {
           throw new IllegalArgumentException("Server cannot be null");
        }

        this.server = server;
        this.counter = new AtomicInteger(1);
    }

    VseIDocServer getServer() {
        return server;
    }

    void increment() {
        counter.incrementAndGet();
    }

    int decrementAndGet() {
        return counter.decrementAndGet();
    }

}
