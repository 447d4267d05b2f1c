/*
 * Defines the unit exchanged with endpoints: a correlation id, a reply flag and a body, written as
 * a long, a boolean and a length-prefixed byte array. New requests draw ids from a shared counter,
 * while replies copy the id and endpoint of the message they answer, so the two can be matched.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

final class Message {

    /**
     * Shared by all requests in the process; the first id handed out is 1.
     */
    private static final AtomicLong ID_GEN = new AtomicLong(0l);

    static Message readMessage(DataInputStream in) throws IOException {
        long correlationId = in.readLong();
        boolean reply = in.readBoolean();
        byte[] body = Utils.readArray(in);
        return new Message(correlationId, reply, body);
    }

    static void writeMessage(DataOutputStream out, Message message) throws IOException {
        out.writeLong(message.correlationId);
        out.writeBoolean(message.reply);
        Utils.writeArray(out, message.body);
        out.flush();
    }

    private long correlationId;
    private boolean reply;
    private byte[] body;
    private Endpoint endpoint;

    private Message(long correlationId, boolean reply, byte[] body) {
        this.correlationId = correlationId;
        this.reply = reply;
        this.body = body;
    }

    /**
     * Builds a new request with a fresh correlation id and no endpoint.
     */
    Message() {
        this(null);
    }

    Message(Message message) {
        reply = (message != null);
        correlationId = (reply ? message.correlationId : ID_GEN.incrementAndGet());
        body = null;
        endpoint = (reply ? message.endpoint : null);
    }

    void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    long getCorrelationId() {
        return correlationId;
    }

    boolean isReply() {
        return reply;
    }

    byte[] getBody() {
        return body;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void reply() throws IOException {
        // Needs an endpoint, set either by the copy constructor or by setEndpoint, since
        // readMessage leaves it null; when the endpoint is not open, the reply is dropped without
        // error.
        if (endpoint.isOpen()) {
            endpoint.send(this);
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("Message[id=").append(correlationId).append(", reply=");
        buffer.append(reply).append(", body=").append(Utils.toString(body)).append("]");
        return buffer.toString();
    }

}
