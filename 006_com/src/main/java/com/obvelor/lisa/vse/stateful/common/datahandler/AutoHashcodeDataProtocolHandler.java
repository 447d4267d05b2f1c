/*
 * Tags each recorded request with a discovery key derived from its body text, so requests with
 * identical bodies receive the same key. The key is added as an argument named by ARG_KEY and
 * holds the decimal form of the body string's hash code.
 */
package com.obvelor.lisa.vse.stateful.common.datahandler;

import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoHashcodeDataProtocolHandler extends DataProtocol {

	private static final Log log = LogFactory.getLog("com.obvelor.lisa.vse.stateful.protocol.messaging.AutoHashcodeDataProtocolHandler");

	public WizardStep[] getDataSteps(WizardPanel wizardPanel, RecordingSession session) {
		return null;
	}

	/**
	 * Argument name under which the body hash is stored.
	 */
	public static final String ARG_KEY = "lisa.vse.auto.hashDiscovery";

	@Override
	public void updateRequest(Request req) {
		ParameterList args = req.getArguments();
		String bodyText = req.getBodyText();
		// Requests with an empty body get no discovery key
		if (!StrUtil.isEmpty(bodyText)) {
			// String.hashCode gives the value: for example, body "ab" yields 97*31+98 = 3105,
			// stored as "3105". Different bodies can share a hash.
			args.addParameter(new Parameter(ARG_KEY, String.valueOf(bodyText.hashCode())));
		} else {
			log.debug("There was no content to generate a discovery key so we ignore this transaction.");
		}
	}

}
