/*
 * Step that answers a live APPC request. respond gets the recorded response list and rejects an
 * empty one. It then gives each response the live request's ConversationID and expands state
 * properties in text bodies. Next it wraps each response with the current pending request's
 * message id and a think time. Finally it passes the batch to the message handler for the endpoint
 * named in state. Earlier steps must put the request, the endpoint and the pending request into
 * state before this step runs.
 */
package com.obvelor.lisa.vse.stateful.protocol.appc.respond;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.PendingRequest;
import com.obvelor.lisa.vse.stateful.model.PendingResponse;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.appc.server.APPCMessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Step(nameKey = "APPCRespondStep.name", descriptionKey = "APPCRespondStep.description", moduleKey = "com.obvelor.lisa.vse.ModuleVSE", category = "virtServEnvNodes", controller = APPCRespondStepController.CLASS, editor = APPCRespondStepEditor.CLASS, iconSmall = "com.obvelor.lisa.vse.ModuleVSE#icon.tctree.vse", iconLarge = "com.obvelor.lisa.vse.ModuleVSE#icon.tctree.vse.lg")
public class APPCRespondStep extends BaseRespondStep {
    private static final Logger log = LoggerFactory.getLogger(APPCRespondStep.class);
    private static final String TYPE_NAME = ModuleVSE.resources.get("APPCRespondStep.node.name");
    /**
     * Handed to the base step through getResponsePropertyKey as the key of the response list.
     */
    private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.appc.response.list";

    @Override
    public String generateName() {
        return ModuleVSE.resources.get("APPCRespondStep.str.1");
    }
    
	public String getTypeName() throws Exception {
		return TYPE_NAME;
	}

	@Override
	protected String getResponsePropertyKey() {
		return RESPONSE_LIST_PREF_KEY;
	}

    @SuppressWarnings("unchecked")
	@Override
	protected void respond(TestExec testExec) throws Exception {
        List<TransientResponse> responses = getResponses(testExec);
        // Responses are changed before they are wrapped, so the pending responses carry the live
        // ids and expanded bodies.
        prepareResponses(responses, testExec);
        List<PendingResponse> pendingResponses = convertResponses(responses, testExec);
        // All responses go to one handler in a single call, in list order.
        APPCMessageHandler.getInstance(getResponseEndpoint(testExec)).sendResponses(pendingResponses);
	}

	private List<TransientResponse> getResponses(TestExec testExec) throws Exception {
		List<TransientResponse> responses = getResponseList(testExec);
		throwExceptionIfResponseListInvalid(responses);
		return responses;
	}
   
    private void prepareResponses(List<TransientResponse> responses, TestExec testExec) {
		for (TransientResponse response : responses) {
	        setConversationIdOnResponse(testExec, response);
	        parseInStateIfAppropriate(testExec, response);
		}
	}

	private void setConversationIdOnResponse(TestExec testExec, TransientResponse response) {
		// Only responses recorded with a ConversationID are rewritten; others are sent unchanged.
		if (response.getMetaData().containsKey("ConversationID")) {
	        String recordedId = response.getMetaData().get("ConversationID");
	        String liveId = getRequestConversationId(testExec, recordedId);
			response.getMetaData().setParameterValue("ConversationID", liveId);
		}
	}
	
	private String getRequestConversationId(TestExec testExec, String recordedId) {
		// falls back to the recorded id when there is no current request or it carries no conversation id
		Request req = (Request) testExec.getStateObject("lisa.vse.request");
        String liveId = (req == null) ? recordedId : req.getMetaData().get("ConversationID");
        return (liveId == null) ? recordedId : liveId;
	}
	
	private void parseInStateIfAppropriate(TestExec testExec, TransientResponse response) {
		// Binary bodies are left as they are, since property expansion works on the body read as a
		// string.
		if (!response.isBinary()) {
	        response.setBody(testExec.parseInState(response.getBodyAsString(), true));
		}
	}
	
	private List<PendingResponse> convertResponses(List<TransientResponse> responses, TestExec testExec) {
		List<PendingResponse> pendingResponses = new ArrayList<PendingResponse>();
		for (TransientResponse response : responses) {
			pendingResponses.add(convertResponse(response, testExec));
		}
		return pendingResponses;
	}
	
	private String getResponseEndpoint(TestExec testExec) {
		// The endpoint value may itself hold property references, which are expanded before the
		// handler lookup.
		return testExec.parseInState((String) testExec.getStateValue("lisa.vse.appc.current.txn.endpoint"));
	}
	
	private void throwExceptionIfResponseListInvalid(List<TransientResponse> responses) {
		// A null or empty list stops the step with a localized message instead of sending nothing.
		if ((responses == null) || (responses.size() == 0)) {
			throw new RuntimeException(ModuleVSE.resources.get("APPCRespondStep.str.0"));
			
		}
	}

	private PendingResponse convertResponse(TransientResponse response, TestExec testExec) {
		// Every response in one call gets the same request message id; only the think time is
		// worked out per response.
		return new PendingResponse(getRequestMessageId(testExec), response, getThinkTime(response, testExec));
	}
	
	private long getThinkTime(TransientResponse response, TestExec testExec) {
		return determineThinkTime(testExec, response, this);
	}
	
	private String getRequestMessageId(TestExec testExec) {
		// Throws a NullPointerException if no pending request is in state under this key.
		return ((PendingRequest) testExec.getStateValue("lisa.vse.appc.current.pending.request")).getMessageId();
	}
}
