package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A VSE-side server that remote agents send their messages to and fetch the VSE's responses from.
 */
public interface VSERemoteMessageServer<T extends VSERemotePayload> extends LisaServerObject {

    /**
     * Hands a message to the VSE and returns the message id it was given.
     */
    String receiveMessage(T payload) throws RemoteException;

    /**
     * The responses to the message with the id, waiting up to the timeout for the first one; null
     * when none came in time, an empty list when the message gets no response.
     */
    List<T> getResponses(String messageId, long timeout, TimeUnit unit) throws RemoteException;

    /**
     * Queues responses for the messages whose ids they carry.
     */
    void addResponses(List<T> payloads) throws RemoteException;

    /**
     * Registers an agent and returns the mode it is to start in (null when none was set yet).
     */
    VSEAgentMode registerAgent(VSEAgentClient agent) throws RemoteException;

    void shutdownAgent(VSEAgentClient agent) throws RemoteException;

    /**
     * Sets the mode of every registered agent and of agents that register later.
     */
    void setAgentMode(VSEAgentMode mode) throws RemoteException;

    void shutdown() throws RemoteException;
}
