/*
 * Queues each received APPC request for playback on one background thread, so requests replay one
 * at a time in arrival order. Each playback task sends the request to every registered remote
 * message server, waits a configured time for that server's responses, and passes the outcome to
 * the response event handler as a timeout, an empty response or a list of responses. A message
 * with return code 18 skips playback and instead tells the agent controller that the request was
 * sent and that it should shut down.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.remote.VSERemoteMessageServer;
import com.obvelor.lisa.vse.stateful.protocol.ResponseEventHandler;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays back requests received from the remote application against the VSE
 * remote message servers and passes the responses to a ResponseEventHandler.
 */
public class VSEPlaybackClient implements APPCClient {

	@NonNls
	public static final String			copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";
	
	private static final Logger	log = LoggerFactory.getLogger(VSEPlaybackClient.class);

    private final  Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers;

    /**
     * Read once when the class loads; every getResponses call waits at most this many
     * milliseconds.
     */
    private static final long playbackWaitTimeMillis = AppcAgentProperties.getPlaybackWaitTimeMillis();

    //dedicated single-thread executor for playback tasks
    private final ExecutorService playbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Starts as an APPCDefaultResponseEventHandler and can be replaced through
     * setResponseEventHandler; tasks read it when they deliver results.
     */
    private ResponseEventHandler responseEventHandler;

    private VSEPlaybackClient(Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers) {
        this.remoteMessageServers = remoteMessageServers;
        this.responseEventHandler = new APPCDefaultResponseEventHandler();
    }

    public static VSEPlaybackClient create(Map<String, VSERemoteMessageServer<CPICMessage>> remoteMessageServers) {
        return new VSEPlaybackClient(remoteMessageServers);
   }

    @Override
    public void process(CPICMessage message) {
        // Any return code other than 18 is queued for playback; 18 takes the shutdown path without
        // playback.
        if (message.getReturnCode() != 18) {
            playbackExecutor.execute(new VSEPlaybackTask(message));
        } else {
            //the conversation was deallocated, so this request is finished
            APPCAgentController.getInstance().requestSent();
            //time to shutdown the program
            APPCAgentController.getInstance().shutDown();
        }
    }

    @Override
    public void shutDown() {
         // Lets tasks already queued finish but accepts no new ones; a later process call that
         // reaches execute gets a RejectedExecutionException from the executor.
         playbackExecutor.shutdown();
    }

    private class VSEPlaybackTask implements Runnable {

        private final CPICMessage playbackRequest;

        private VSEPlaybackTask(CPICMessage playbackRequest) {
            this.playbackRequest = playbackRequest;
        }

        @Override
        public void run() {
            // With no servers, the request is only logged and the handler is never called.
            if (remoteMessageServers.size() == 0) {
                log.error("Cannot playback as there is no vseRemoteMessageServer available");
            } else {
                // Each server gets the same request and its own handler call. For example, with
                // two servers where one returns three responses and the other an empty list,
                // handleRegularResponses receives the three and handleEmptyResponse is called
                // once.
                for (VSERemoteMessageServer<CPICMessage> remoteMessageServer : remoteMessageServers.values()) {
                    List<CPICMessage> vsePlaybackResponses = null;
                    try {
                        // receiveMessage returns an id that is used to fetch this request's
                        // responses from the same server.
                        String messageId = remoteMessageServer.receiveMessage(playbackRequest);
                        vsePlaybackResponses = remoteMessageServer.getResponses(messageId, playbackWaitTimeMillis, TimeUnit.MILLISECONDS);
                    } catch (RemoteException e) {
                        log.error("Error in getting response from VSE service", e);
                    }
                    // A null list, whether returned by getResponses or left in place by a caught
                    // RemoteException, is reported through handleTimeout.
                    if (vsePlaybackResponses == null) {
                        log.debug("response is null request timedout");
                        responseEventHandler.handleTimeout();
                    } else {
                        if (vsePlaybackResponses.isEmpty()) {
                            log.debug("No response");
                            responseEventHandler.handleEmptyResponse();
                        } else {
                            log.debug("Got responses {}", vsePlaybackResponses.size());
                            responseEventHandler.handleRegularResponses(vsePlaybackResponses);
                        }
                    }
                }
            }
        }

    }

	
	@Override
	public void reset() {
	}

	public ResponseEventHandler getResponseEventHandler() {
        return responseEventHandler;
    }

    public void setResponseEventHandler(ResponseEventHandler responseEventHandler) {
		this.responseEventHandler = responseEventHandler;
    }


}
