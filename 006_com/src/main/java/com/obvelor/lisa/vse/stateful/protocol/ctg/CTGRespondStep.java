/*
 * Fills in and sends the replies for the CTG interaction held in the current test state. respond
 * reads that interaction from state and substitutes state values into each response's metadata and
 * text body, putting the request's MessageId into every reply. findSplitPoint then divides the
 * list into one or two batches. Each batch is wrapped in a Sender and passed to respondLater
 * together with the batch's first response. When the first response has FlowType 3 and CallType 2,
 * a separate fixed status reply is handed over before the main batches.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.versioneddata.DataItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CTG specific implementation of Respond step.
 */
@Step(
	  nameKey			= "CTGRespondStep.Name",
	  descriptionKey	= "CTGRespondStep.Description",
	  moduleKey			= "com.obvelor.lisa.vse.ModuleVSE",
	  category			= "virtServEnvNodes",
	  controller		= "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGRespondStepController",
	  editor			= "com.obvelor.lisa.vse.stateful.protocol.ctg.CTGRespondStepEditor",
	  iconSmall			= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
	  iconLarge			= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg"

)
public final class CTGRespondStep extends BaseRespondStep {

	@NonNls public static final String	copyrightNotice	= "Copyright 2013 Example Corp.  All rights reserved";
	
	private static final Logger log = LoggerFactory.getLogger(CTGRespondStep.class);

	private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.ctg.response.list";
	@NonNls private static final String TYPE_NAME = ModuleVSE.resources.get("CTGRespondStep.Type.Name"); //$NON-NLS-1$

	
	public CTGRespondStep() {
		super(true);
	}

	@Override
	protected String getResponsePropertyKey() {
		return RESPONSE_LIST_PREF_KEY;
	}

	
	@Override
	protected void respond(TestExec t) throws Exception {
		// The interaction must already be stored in state under this key; the controller reports
		// the same key as a referenced property.
		Interaction interaction = (Interaction)t.getStateObject("lisa.vse.ctg.current.interaction"); //$NON-NLS-1$
		List<TransientResponse> responses = getResponseList(t);
		
		if(interaction == null) {
			throw new RuntimeException(ModuleVSE.resources.get("CTGRespondStep.Error.No.Interaction"));
		}
		if(responses == null) {
			throw new RuntimeException(ModuleVSE.resources.get("CTGRespondStep.Error.No.Response"));
		}

		
		DataItem msgid = interaction.getRequestMessage().getItem("MessageId"); //$NON-NLS-1$
		for(TransientResponse response : responses) {
			for(Parameter parameter : response.getMetaData()) {
				// parseInState runs for every parameter, but a MessageId parameter discards the
				// parsed value and takes the request's id, so each reply echoes the id of the
				// request it answers.
				String value = t.parseInState(parameter.getValue());
				if(parameter.getKey().equals("MessageId")) { //$NON-NLS-1$
					parameter.setValue(msgid.getString());
				} else {
					parameter.setValue(value);
				}
			}
			// Binary bodies are left as they are; only string bodies get state substitution.
			if(!response.isBinary()) {
				String body = t.parseInState(response.getBodyAsString());
				response.setBody(body);
			}
		}
		
		// Example: with three responses whose first has FlowType 2, split is 1, so response 0
		// forms one batch and responses 1 and 2 form another; with FlowType 3, split is 3 and all
		// responses go out in a single batch.
		int split = findSplitPoint(responses);
		
		if(log.isDebugEnabled()) {
			log.debug("outgoing ctg response: " + Streamer.toXML(responses.get(0))); //$NON-NLS-1$
			if(split < responses.size()) {
				log.debug("outgoing ctg response: " + Streamer.toXML(responses.get(split))); //$NON-NLS-1$
			}
		}
		
		// for flow type 3 with call type 2, an extra status reply is queued first
		if(responses.size() > 0 && CTGUtils.getConstant(responses.get(0).getMetaData().get("FlowType"), 0) == 3) { //$NON-NLS-1$
			// The status reply has fixed metadata, including FlowType 2 and MessageId "0", and is
			// passed to respondLater before the main response batches.
			if(CTGUtils.getConstant(responses.get(0).getMetaData().get("CallType"), 0) == 2) { //$NON-NLS-1$
				List<TransientResponse> t2 = new ArrayList<TransientResponse>();
				Response r = new Response();
				ParameterList meta = r.getMetaData();
				meta.put("Version",		"7.2.0");									//$NON-NLS-1$ //$NON-NLS-2$
				meta.put("FlowType",	CTGUtils.convertFlowType(2));				//$NON-NLS-1$
				meta.put("MessageId",	"0");										//$NON-NLS-1$ //$NON-NLS-2$
				meta.put("ReturnCode",	"OK");										//$NON-NLS-1$ //$NON-NLS-2$
				meta.put("Type",		"ECI");										//$NON-NLS-1$ //$NON-NLS-2$
				TransientResponse tr = new TransientResponse(r);
				t2.add(tr);
				
				Sender sender = new Sender(interaction, t2);
				respondLater(t, t2.get(0), sender);
			}
		}
		
		// subList returns views of the same list, so both batches refer to the TransientResponse
		// objects already filled in above.
		Sender sender = new Sender(interaction, responses.subList(0, split));
		respondLater(t, responses.get(0), sender);
		
		if(split < responses.size()) {
			sender = new Sender(interaction, responses.subList(split, responses.size()));
			respondLater(t, responses.get(split), sender);
		}
		
	}

	
	// index at which the responses are divided into two separate replies
	private int findSplitPoint(List<TransientResponse> responses) {
		// Zero or one response is never split; returning the size puts every response into the
		// first batch and skips the second.
		if(responses.size() > 1) {
			TransientResponse r = responses.get(0);
			int flow = CTGUtils.getConstant(r.getMetaData().get("FlowType"), 0); //$NON-NLS-1$
			if(flow == 2 || flow == 9) {
				return 1;
			}
		}
		return responses.size();
	}
	
	/**
	 * Carries one batch to the interaction; run delivers the whole batch in a single replyWith
	 * call.
	 */
	private static final class Sender implements Runnable {
		private Interaction interaction;
		private List<TransientResponse> responses;
		
		
		Sender(Interaction interaction, List<TransientResponse> responses) {
			this.interaction = interaction;
			this.responses = responses;
		}
		
		@Override
		public void run() {
			interaction.replyWith(responses);
		}
		
	}


	public String getTypeName() {
		return TYPE_NAME;
	}


	
	@Override
	public String generateName() {
		return ModuleVSE.resources.get("CTGRespondStep.Generated.Name"); //$NON-NLS-1$
	}

}
