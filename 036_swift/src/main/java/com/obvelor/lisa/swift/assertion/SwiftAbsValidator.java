/*
 * Runs a two-step SWIFT validation: it clears the shared error list, calls the subclass parse
 * step, and then runs the check step only at Full level and only if parsing returned true.
 */
package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.swift.assertion.SwiftAssert.SwiftValidationLevel;

import java.util.ArrayList;

public abstract class SwiftAbsValidator {

	protected ArrayList<String> errorList = new ArrayList<String>();

	public ArrayList<String> getErrorList() {
		return errorList;
	}
	
	public boolean validateSwiftMsg(String swiftMsg, 
									SwiftValidationLevel validationLevel) {

		boolean rc = false;
		try {
			errorList.clear();
			// Start message validation
			rc = parseSwiftMsg(swiftMsg);
			if(!rc)
				return rc;
			// Check out message validation
			if(validationLevel == SwiftValidationLevel.Full) {
				rc = checkSwiftMsg(swiftMsg);
			}
		}
		catch(Exception e) {
			// An exception from either step becomes one entry: its text, a blank line, then the
			// message.
			String errMsg = e.toString() + "\n\n" + swiftMsg;
			errorList.add(errMsg);
		}
		return rc;
	}

	protected abstract boolean parseSwiftMsg(String swiftMsg) throws Exception;
	protected abstract boolean checkSwiftMsg(String swiftMsg) throws Exception;
	
}
