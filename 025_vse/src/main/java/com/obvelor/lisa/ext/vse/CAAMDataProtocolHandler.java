/*
 * Adds the text values found in a request's XML body to that request's arguments, for one fixed
 * operation name only. Both updateRequest overloads log and then run extractAttributes. That
 * method passes the body to CAAMXmlParser.parseElements, which returns only names not already
 * among the arguments, and appends the result. A failure is not rethrown: its stack trace text is
 * stored as an argument instead.
 */
package com.obvelor.lisa.ext.vse;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class CAAMDataProtocolHandler extends DataProtocol {

	private static Logger logger = Logger.getLogger(CAAMDataProtocolHandler.class);

	CAAMXmlParser xmlParser = new CAAMXmlParser();


	@Override
	public void updateRequest(Request request) {
		if(logger.isInfoEnabled())
			logger.info("updateRequest(Request request)");
		extractAttributes(request);
	}

	@Override
	public void updateRequest(TestExec testExec, Request request) {
		if(logger.isInfoEnabled())
			logger.info("updateRequest(TestExec testExec, Request request)");
		extractAttributes(request);
	}

	/**
	 * Use the CAAMXmlParser to extract all values attributes from backend request
	 * and add them to the the "Inputs" tab of the transaction.
	 *
	 * @param request
	 */
	private void extractAttributes(Request request) {

		String operation = "StatelessMediator_av4k1c_EOImpl_1030_WLStub.process";

		// Requests with any other operation, or with no operation, pass through unchanged.
		if (operation.equals(request.getOperation())) {
			try {
				String body = request.getBodyAsString();
				ParameterList arguments = xmlParser.parseElements(request, body);
				request.getArguments().addAll(arguments);
			} catch (Exception ex) {
				logger.error("Failed to parse request", ex);
				handleException(request, ex);
			}
		}
	}

	/**
	 * Records the full stack trace under the ERROR argument, so the failure shows up on the
	 * transaction itself rather than only in the log.
	 */
	private void handleException( Request request, Exception ex ) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.flush();
	    request.getArguments().put("ERROR", sw.toString());
	}
	
	
}
