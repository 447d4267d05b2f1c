// Stand-in for TIBCO Rendezvous (tibrvj), which no package registry serves: only the members the code calls.
package com.tibco.tibrv;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/** Delivers each message sent to the listeners of this transport whose subject matches. */
public abstract class TibrvTransport {

    private static final AtomicLong inboxes = new AtomicLong();
    private final List<TibrvListener> listeners = new CopyOnWriteArrayList<TibrvListener>();
    private final String description;

    protected TibrvTransport(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    void addListener(TibrvListener listener) {
        listeners.add(listener);
    }

    void removeListener(TibrvListener listener) {
        listeners.remove(listener);
    }

    static boolean matches(String pattern, String subject) {
        String[] p = pattern.split("\\.");
        String[] s = subject.split("\\.");
        for (int i = 0; i < p.length; i++) {
            if (p[i].equals(">")) {
                return s.length > i;
            }
            if (i >= s.length || !(p[i].equals("*") || p[i].equals(s[i]))) {
                return false;
            }
        }
        return p.length == s.length;
    }

    public void send(TibrvMsg msg) throws TibrvException {
        final String subject = msg.getSendSubject();
        if (subject == null) {
            throw new TibrvException("The message has no send subject");
        }
        for (final TibrvListener l : listeners) {
            if (matches(l.subject, subject)) {
                final TibrvMsg copy = new TibrvMsg(msg);
                l.queue.post(new Runnable() {
                    public void run() {
                        l.callback.onMsg(l, copy);
                    }
                });
            }
        }
    }

    public void sendReply(TibrvMsg reply, TibrvMsg request) throws TibrvException {
        if (request.getReplySubject() == null) {
            throw new TibrvException("The request has no reply subject");
        }
        reply.setSendSubject(request.getReplySubject());
        send(reply);
    }

    public TibrvMsg sendRequest(TibrvMsg request, double timeoutSeconds) throws TibrvException {
        final BlockingQueue<TibrvMsg> replies = new LinkedBlockingQueue<TibrvMsg>();
        TibrvQueue direct = new TibrvQueue("inbox") {
            void post(Runnable event) {
                event.run();
            }
        };
        TibrvListener inbox = new TibrvListener(direct, new TibrvMsgCallback() {
            public void onMsg(TibrvListener listener, TibrvMsg msg) {
                replies.add(msg);
            }
        }, this, createInbox(), null);
        try {
            request.setReplySubject(inbox.getSubject());
            send(request);
            return timeoutSeconds < 0 ? replies.take() : replies.poll((long) (timeoutSeconds * 1000), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } finally {
            inbox.destroy();
        }
    }

    public String createInbox() throws TibrvException {
        return "_INBOX.LOCAL." + inboxes.incrementAndGet();
    }

    public void destroy() {
        listeners.clear();
    }
}
