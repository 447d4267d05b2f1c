// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

/** Only the intra-process transport works here: it delivers to listeners in the same process. */
public final class Tibrv {

    private static int openCount;
    private static final TibrvQueue defaultQueue = new TibrvQueue("TIBRV_DEFAULT_QUEUE");
    private static final TibrvTransport processTransport = new TibrvTransport("intra-process") {
    };

    private Tibrv() {
    }

    public static synchronized void open(int implementation) throws TibrvException {
        openCount++;
    }

    public static synchronized void close() throws TibrvException {
        if (openCount > 0) {
            openCount--;
        }
    }

    public static TibrvQueue defaultQueue() {
        return defaultQueue;
    }

    public static TibrvTransport processTransport() {
        return processTransport;
    }
}
