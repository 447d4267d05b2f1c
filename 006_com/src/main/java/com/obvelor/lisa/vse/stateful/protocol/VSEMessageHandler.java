package com.obvelor.lisa.vse.stateful.protocol;

import com.obvelor.lisa.vse.stateful.model.PendingRequest;
import com.obvelor.lisa.vse.stateful.model.PendingResponse;

import java.rmi.RemoteException;
import java.util.List;

/**
 * This defines the contract between the CICS VSE and the mainframe agent. The agent uses
 * this interface to send requests during recording and retrieve responses during playback. The
 * agent manager uses this interface to send requests that the agent should stop the API.
 *
 */
public interface VSEMessageHandler {

    /**
     * Registers the object that is notified when a stop is requested.
     *
     * @param active An object representing the active stopper.
     */
    void registerActiveStopper(Object active);

    /**
     * Send a message to the agent that it should be prepared to begin recording.
     *
     * @throws RemoteException if there's an error communicating with the agent
     */
    void startRecording() throws RemoteException;

    /**
     * Send a message to the agent that it should be prepared to begin playing back.
     *
     * @throws RemoteException if there's an error communicating with the agent
     */
    void startPlayback() throws RemoteException;

    /**
     * Send a message to the agent manager that it should be prepared to notify the specified
     * stopper that it should be stopping.
     *
     * @param stopper The stopper that needs to be notified that the VSE has stopped.
     * @throws RemoteException if there's an error communicating with the agent
     */
    void requestStopOnBehalfOfActiveStopper(Object stopper) throws RemoteException;

    /**
     * Get the next request for which the agent should produce responses.
     *
     * @return Returns the next request for which the agent should produce responses
     */
    PendingRequest getNextRequest();

    /**
     * Send a list of responses to the provided requests to the agent manager.
     *
     * @param responses The list of responses to send to the agent manager.
     * @throws RemoteException if there's an error communicating with the agent
     */
    void sendResponses(List<PendingResponse> responses) throws RemoteException;
}
