/*
 * Receives decoded messages and learns when an endpoint's read thread has stopped.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

public interface MessageHandler {

    public Message processMessage(Message message);

    public void readThreadEnded(Endpoint endpoint);

}
