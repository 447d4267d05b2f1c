// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public class TibrvCmListener extends TibrvListener {

    public TibrvCmListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvCmTransport transport, String subject, Object closure) throws TibrvException {
        super(queue, callback, transport, subject, closure);
    }
}
