// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public class TibrvCmTransport extends TibrvTransport {

    private final TibrvTransport transport;

    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld) throws TibrvException {
        this(transport, cmName, requestOld, null, false, null);
    }

    public TibrvCmTransport(TibrvRvdTransport transport, String cmName, boolean requestOld, String ledgerName, boolean syncLedger, String relayAgent) throws TibrvException {
        super(cmName);
        if (transport == null) {
            throw new TibrvException("A certified transport needs a Rendezvous transport");
        }
        this.transport = transport;
    }

    public void addListener(String cmName, String subject) throws TibrvException {
    }

    public void send(TibrvMsg msg) throws TibrvException {
        transport.send(msg);
    }
}
