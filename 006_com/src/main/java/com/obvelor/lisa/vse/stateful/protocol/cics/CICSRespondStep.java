/*
 * Respond step for CICS virtual services. It takes the protocol handler and the selected responses
 * from the test state, builds a playback reply, and sends it from a task that runs after the first
 * response's think time. It does nothing when no CICS handler is stored in the state and throws
 * when there are no responses; errors while sending are logged and not rethrown.
 */
package com.obvelor.lisa.vse.stateful.protocol.cics;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.model.TransactionNode;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Step(nameKey =  "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStep.name",
descriptionKey = "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStep.description",
moduleKey =      "com.obvelor.lisa.vse.ModuleVSE",
category =       "virtServEnvNodes",
controller =     "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStepController",
editor =         "com.obvelor.lisa.vse.stateful.protocol.cics.CICSRespondStepEditor",
iconSmall =      "com.obvelor.lisa.vse.ModuleVSE#autogen.vse.stateful.protocol.cics.CICSListenStepController.str.1",
iconLarge =      "com.obvelor.lisa.vse.ModuleVSE#autogen.vse.stateful.protocol.cics.CICSListenStepController.str.2")
public final class CICSRespondStep extends BaseRespondStep {
	
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	private static final Log log = LogFactory.getLog(CICSRespondStep.class);
	
	/**
	 * Human-facing type name.
	 */
	public static final String TYPE_NAME = ModuleLegacy.resources.get("vse.cics.respond.node.name");
	
	/**
	 * Preference key returned to the base class for this step's response list.
	 */
	private static final String RESPONSE_LIST_PREF_KEY = "lisa.vse.cics.response.list";

	public CICSRespondStep() {
		super(true);
	}

	protected String getResponsePropertyKey() {
		return RESPONSE_LIST_PREF_KEY;
	}

	@SuppressWarnings("unchecked")
	protected void respond(TestExec te) throws Exception {
		// Without a stored handler the step returns quietly, and no reply is sent.
		CICSProtocolHandler protocolHandler = (CICSProtocolHandler)te.getStateObject("lisa.vse.cics.protocol.handler");
		if (protocolHandler == null) {
			return;
		}

		// True only when the matched-transaction state object is a TransactionNode; the flag is
		// passed to the reply builder.
		boolean metaMatch = (te.getStateObject("lisa.vse.matched.transaction") instanceof TransactionNode);
		List<TransientResponse> responses = getResponseList(te);

		// A null or empty response list raises a RuntimeException with a localized message.
		if (responses == null || responses.size() == 0) {
			throw new RuntimeException(ModuleVSE.resources.get("Mainframe.CICSLink.RespondStep.Error.02"));
		}

		// Build the reply to send
		final CICSProtocolHandler.PlaybackReply pbReply = protocolHandler.createPlaybackReply(te, responses, metaMatch);

		// Respond after think time
		respondLater(te, responses.get(0), new Runnable() {
			// The reply is built before scheduling, so only sending waits for the think time taken
			// from the first response.
			public void run() {
				try {
					pbReply.sendReply();
				} catch (Throwable th) {
					// Any Throwable from sending is logged here, so it does not escape the
					// deferred task.
					log.error(ModuleVSE.resources.get("Mainframe.CICSLink.RespondStep.Error.03"), th);
				}
			}
		});
	}

	public String getTypeName() {
		return TYPE_NAME;
	}

}
