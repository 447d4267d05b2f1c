/*
 * Turns the outcome of a playback request into calls on the controller singleton. A timeout or an
 * empty reply releases the server proxy's wait through requestSent, and a timeout then throws.
 * Each regular response goes either to the servers as data or to the server proxy's status queue
 * as a status or confirm message.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.agent;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.ResponseEventHandler;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of ResponseEventHandler for handling playback responses.
 */
public class APPCDefaultResponseEventHandler implements ResponseEventHandler<CPICMessage> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Software Ltd.  All rights reserved";
    @NonNls
    public static final String TIMEOUT_DURING_ATTEMPT_TO_RETRIEVE_RESPONSE = "Timeout during attempt to retrieve response";
    Logger log = LoggerFactory.getLogger(APPCDefaultResponseEventHandler.class);

    @Override
    public void handleTimeout() {
        log.error(TIMEOUT_DURING_ATTEMPT_TO_RETRIEVE_RESPONSE);
        // The wait is released before throwing, so the server proxy is not left blocked by a
        // response that will never arrive.
        APPCAgentController.getInstance().requestSent();
        throw new RuntimeException(TIMEOUT_DURING_ATTEMPT_TO_RETRIEVE_RESPONSE);
    }

    @Override
    public void handleEmptyResponse() {
        APPCAgentController.getInstance().requestSent();
        log.debug("no response");
    }

    @Override
    public void handleRegularResponses(List<CPICMessage> responses) {
        // Data messages release the wait only once between them, while each status or confirm
        // message releases it again. For example, data, data, status gives two requestSent calls:
        // one at the first data message and one at the status message.
        boolean requestSentDone = false;
        for (CPICMessage vsePlaybackResponse : responses) {
            log.debug("vsePlaybackResponse {} ", vsePlaybackResponse);
            if (!vsePlaybackResponse.isSendStatusControlMessage() && !vsePlaybackResponse.isConfirmStatus()) {
                if (!requestSentDone) {
                    APPCAgentController.getInstance().requestSent();
                    requestSentDone = true;
                }
                APPCAgentController.getInstance().addToServerQueue(vsePlaybackResponse);
            } else {
                // In record mode this would also be recorded; in every mode it joins the server
                // proxy's status queue.
                APPCAgentController.getInstance().publishStatusControlResponse(vsePlaybackResponse);
                APPCAgentController.getInstance().requestSent();
                requestSentDone = true;
            }
        }
    }

}
