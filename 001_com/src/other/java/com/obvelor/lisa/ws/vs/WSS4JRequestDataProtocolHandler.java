/*
 * Processes the WS-Security of request bodies with stripping turned on, for requests seen by the
 * recording session and for requests given with their own TestExec. It uses a single header, not
 * sent, by default.
 */
package com.obvelor.lisa.ws.vs;

import com.obvelor.lisa.dynexec.axis.WSS4JInfo;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WSS4JRequestDataProtocolHandler extends WSS4JDataProtocolHandler {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.ws.vs.WSS4JRequestDataProtocolHandler");
	
	public WSS4JRequestDataProtocolHandler() {
		super("Configure the Receive options for processing Request messages during recording and playback");
		WSS4JInfo.SecurityHeader[] headers = new WSS4JInfo.SecurityHeader[1];
		headers[0] = new WSS4JInfo.SecurityHeader();
		// Marks the one default header as not sent, matching the Receive options named in the
		// wizard instructions.
		headers[0].setSend(false);
		wssInfo.setHeaders(headers);
	}
	
	public void updateRequest(Request request) {
		updateRequest (getRecordingSession().getTestExec(), request);
	}
	
	public void updateRequest(TestExec testExec, Request request) {
		try {
			String processed = processWSS(request.getBodyText(), nxWSStep, wssInfo, testExec, true);
			// A null result, meaning the body was not processed as SOAP, leaves the request body
			// unchanged.
			if (processed != null) {
				request.setBodyText(processed);
			}
		} catch (Exception e) {
			log.debug("An error occurred parsing an operation from a soap request.  Assuming it's not soap.", e);
		}
	}		
}
