/*
 * Validates SWIFT MT text with the datamation library. parseSwiftMsg turns the text into a
 * SwiftMessage kept in a field, and checkSwiftMsg runs the library validator on that stored
 * object. The two steps share that field, so a check must follow a successful parse on the same
 * instance. A parse failure surfaces as an exception, which the base class records.
 */
package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.swift.ModuleSwift;

import gr.datamation.swift.common.SwiftMessage;
import gr.datamation.swift.processor.SwiftMsgProcessor;
import gr.datamation.swift.validator.SwiftMsgValidator;
import gr.datamation.swift.validator.SwiftValidObj;
import gr.datamation.swift.validator.validation.ValidationError;
import gr.datamation.swift.validator.validation.ValidationErrorList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SwiftMTValidator extends SwiftAbsValidator implements SwiftValidator {

	@NonNls 
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
	
	/* logger instance for this module */
	private static Log log = LogFactory.getLog("com.obvelor.lisa.swift.assertion.SwiftMTValidator");
	
	// SwiftMsg variables 
	private SwiftMsgProcessor dm_smp = null ;
	/**
	 * Holds the most recently parsed message, which checkSwiftMsg reads.
	 */
	private SwiftMessage dm_swfobj = null;
	private SwiftMsgValidator dm_smv = null;


	@Override
	protected boolean parseSwiftMsg(String messageText) throws Exception {
		// Swift Message object parsing 
		if (dm_smp == null) {
			dm_smp = new SwiftMsgProcessor();
		}
		if (dm_swfobj == null) {
			dm_swfobj = new SwiftMessage();
		}

		dm_swfobj = dm_smp.ParseMsgStringToObject(messageText);
		log.debug("SwiftMTValidator: message parsed OK");
		return true;
	}

	@Override
	protected boolean checkSwiftMsg(String messageText) throws Exception {
		boolean rc = false;
		// Swift Message check-out
		if (dm_smv == null) {
			dm_smv = new SwiftMsgValidator(); 
		}

		SwiftValidObj dm_svObj = dm_smv.validateMsg(dm_swfobj);
		if ( dm_svObj.hasErrors() ) {
			ValidationErrorList dm_errorList = dm_svObj.getValidationErrorList();
			boolean hasErrorMsg = false;
			// All library errors for one message are joined into a single error-list entry: the
			// header text, one line per error, a blank line, then the message.
			StringBuilder valErrorStr = new StringBuilder(ModuleSwift.resources.get("swiftAssertion.USER_VALIDATION_ERROR") + "\n\n");
			for(ValidationError dm_error: dm_errorList){
				valErrorStr.append(dm_error.toString() + "\n");
				hasErrorMsg = true;
			}
			// An entry is added only when the library listed at least one error; otherwise false
			// is returned with no entry.
			if(hasErrorMsg) {
				valErrorStr.append("\n" + messageText);
				errorList.add(valErrorStr.toString());
			}
		}
		else {
			log.debug("SwiftMTValidator: message validated OK");
			rc = true;
		}

		return rc;
	}

}
