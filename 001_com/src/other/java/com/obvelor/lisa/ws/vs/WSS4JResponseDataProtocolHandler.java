/*
 * Keeps two WS-Security configurations for responses. wssInfo, with one sent header by default,
 * processes playback responses without stripping. wssInverseInfo, first derived as
 * wssInfo.inverse(), strips security from responses during recording. Both are persisted, the
 * inverse under its own wssInfo2 element after the base wssInfo1 element. Each gets its own wizard
 * page in the configuration phase.
 */
package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class WSS4JResponseDataProtocolHandler extends WSS4JDataProtocolHandler {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.vs.WSS4JResponseDataProtocolHandler");

	private static final String WSS_INFO2 = "wssInfo2";
	WSS4JInfo wssInverseInfo;
	
	public WSS4JResponseDataProtocolHandler() {
		super("Configure the Send options for modifying Response messages during playback");
		WSS4JInfo.SecurityHeader[] headers = new WSS4JInfo.SecurityHeader[1];
		headers[0] = new WSS4JInfo.SecurityHeader();
		headers[0].setSend(true);
		wssInfo.setHeaders(headers);
		// Derived from the default sent header; the wizard page below can derive it again.
		wssInverseInfo = wssInfo.inverse();
	}

	public void initialize(Element e) {
		super.initialize(e);
		Element child = XMLUtils.findChildElement(e, WSS_INFO2);
		if (child != null) {
			wssInverseInfo.set(child);
		}
	}

	public void writeSubXML(PrintWriter pw) {
		super.writeSubXML(pw);
		XMLUtils.streamOpenTag(pw, WSS_INFO2);
		wssInverseInfo.writeXML(pw);
		XMLUtils.streamCloseTag(pw, WSS_INFO2);
	}
	
	public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
		switch (phase) {
		case CONFIGURATION:
			WizardStep[] wizardSteps = super.getWizardSteps(wizard, phase);
			// Copied into an ArrayList because Arrays.asList returns a fixed-size list that cannot
			// be added to.
			List<WizardStep> steps = new ArrayList<WizardStep>(Arrays.asList(wizardSteps));
			steps.add(new WSSDataPanel(wizard, wssInverseInfo, "Configure the Receive options for processing Response messages during recording") {
				public void activate() {
					WSS4JInfo.SecurityHeader[] headers = wssInverseInfo.getHeaders();
					// Counts items over all inverse headers. For example, one header with no items
					// gives 0, and then the inverse is rebuilt from the current wssInfo before the
					// page shows it. This page follows the base page, so send options already
					// saved there carry over.
					int sub = 0;
					for (WSS4JInfo.SecurityHeader header: headers) {
						sub += header.getItems().length;
					}
					if (sub == 0) {
						WSS4JInfo tmp = wssInfo.inverse();
						wssInverseInfo.setHeaders(tmp.getHeaders());
					}
					super.activate();
					
				}
			});
			return steps.toArray(new WizardStep[steps.size()]);
		default:
			return super.getWizardSteps(wizard, phase);
		}
	}

	public void updateResponse(Response response) {
		try {
			// Recording path: the inverse configuration with stripSecurity true removes security
			// from the recorded body.
			String processed = processWSS(response.getBodyText(), nxWSStep, wssInverseInfo, getRecordingSession().getTestExec(), true);
			if (processed != null) {
				response.setBodyText(processed);
			}
		} catch (Exception e) {
			log.debug("An error occurred parsing an operation from a soap response.  Assuming it's not soap.", e);
		}
	}

	public void updateResponse(TestExec testExec, TransientResponse response) {
		// Responses marked unknown are passed through untouched.
		if (response.isUnknown()) return;
		
		try {
			// Playback path: the send configuration is applied with stripSecurity false; a null
			// result leaves the body as it was.
			String processed = processWSS(response.getBodyText(), nxWSStep, wssInfo, testExec, false);
			if (processed != null) {
				response.setBodyText(processed);
			}
		} catch (Exception e) {
			log.debug("An error occurred parsing an operation from a soap response.  Assuming it's not soap.", e);
		}
	}
}
