/*
 * Thread-safe running total of IDocs received, shared by the handler threads. addIDocs adds a
 * batch size and incrementIDocs adds one.
 */
package com.ca.sv.protocol.jcoidoc.connector;

import java.util.concurrent.atomic.AtomicLong;

public class VseIDocStatistics {

    private final AtomicLong iDocs = new AtomicLong(0);

    public void addIDocs(int numDocuments) {
        iDocs.addAndGet(numDocuments);
    }

    public long getIDocs() {
        return iDocs.get();
    }

    public void incrementIDocs() {
        iDocs.incrementAndGet();
    }

}
