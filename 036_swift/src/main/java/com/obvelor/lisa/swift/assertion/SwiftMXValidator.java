/*
 * Validates SWIFT MX (XML) text with the datamation MX library. parseSwiftMsg first lets MXUtils
 * detect and build the message object, recording an error entry when that fails. It then validates
 * the raw bytes against that object. All validation happens in this step, and checkSwiftMsg adds
 * none.
 */
package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.swift.ModuleSwift;

import gr.datamation.mx.MXUtils;
import gr.datamation.mx.Message;
import gr.datamation.validation.error.ValidationError;
import gr.datamation.validation.error.ValidationErrorList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwiftMXValidator extends SwiftAbsValidator implements SwiftValidator {

	@NonNls 
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
	
	/* logger instance for this module */
	private static Log log = LogFactory.getLog("com.obvelor.lisa.swift.assertion.SwiftMXValidator");
	
	@Override
	protected boolean parseSwiftMsg(String messageText) throws Exception {
		// The bytes are taken as UTF-8 and handed to validateXML as a fresh stream.
		InputStream msgStream = new ByteArrayInputStream( messageText.getBytes("UTF-8") );
		Message messageObject = createMessageObject(messageText);
		if(messageObject == null)
			return false;

		// Validation occurs in here
		ValidationErrorList dmErrList = messageObject.validateXML(msgStream);

		// Gather error messages
		boolean hasErrorMsg = false;
		// All errors from one validation become a single entry: the header, one line per error, a
		// blank line, then the message text.
		StringBuilder valErrorStr = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR") + "\n\n");
		for(ValidationError dmErr : dmErrList){
			valErrorStr.append(dmErr.toString() + "\n");
			hasErrorMsg = true;
		}
		if(hasErrorMsg) {
			valErrorStr.append("\n" + messageText);
			errorList.add(valErrorStr.toString());
			return false;
		}

		log.debug("SwiftMXValidator: message parsed OK");
		return true;
	}

	@Override
	protected boolean checkSwiftMsg(String messageText) throws Exception {
		return true; // for now only parse validation supported
	}

	/*************************************************************** 
	 * private methods to work-out MX message parsing
	 *************************************************************** 
	 */

	private Message createMessageObject(String messageText) {
		Message msgObj = null;
		// This stays empty when autoParseXML returns null without throwing, so the bad-message
		// text then gets an empty detail.
		String exErr = "";
		try {
			msgObj = MXUtils.autoParseXML(messageText);
		}
		catch (Exception e) {
			msgObj = null;
			exErr = e.toString();
		}

		if ( msgObj == null) {
			handleBadMessage(messageText, exErr);
		}

		return msgObj;
	}

	private void handleBadMessage(String messageText, String errInfo) {

		// The exception text fills the resource message's placeholder, and the raw message is
		// appended directly after it.
		StringBuilder errMsg = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_BAD_MX_SUBTYPE", new String[]{errInfo}));

		errMsg.append(messageText);
		errorList.add(errMsg.toString());
	}

}
