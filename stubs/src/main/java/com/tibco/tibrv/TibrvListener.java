// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

public class TibrvListener {

    final TibrvQueue queue;
    final TibrvMsgCallback callback;
    final TibrvTransport transport;
    final String subject;
    private final Object closure;

    public TibrvListener(TibrvQueue queue, TibrvMsgCallback callback, TibrvTransport transport, String subject, Object closure) throws TibrvException {
        if (subject == null || subject.length() == 0) {
            throw new TibrvException("A listener needs a subject");
        }
        this.queue = queue;
        this.callback = callback;
        this.transport = transport;
        this.subject = subject;
        this.closure = closure;
        transport.addListener(this);
    }

    public String getSubject() {
        return subject;
    }

    public Object getClosure() {
        return closure;
    }

    public void destroy() {
        transport.removeListener(this);
    }
}
