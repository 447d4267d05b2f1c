// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public class TibrvCmMsg {

    public static void setTimeLimit(TibrvMsg msg, double seconds) throws TibrvException {
        msg.cmTimeLimit = seconds;
    }

    public static long getSequence(TibrvMsg msg) throws TibrvException {
        if (msg.cmSequence == null) {
            throw new TibrvException("The message has no certified sequence number");
        }
        return msg.cmSequence;
    }
}
