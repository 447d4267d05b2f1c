/*
 * The contract the assertion uses on each validator: validate a message at a given level, then
 * read the error texts that the validation collected.
 */
package com.obvelor.lisa.swift.assertion;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.swift.assertion.SwiftAssert.SwiftValidationLevel;

import java.util.ArrayList;

/*
 * All SWIFT family messages must implement this interface
 * */

public interface SwiftValidator {

	@NonNls 
	public static final String copyrightNotice = "Copyright 2014 Example Vendor.  All rights reserved";
	
	boolean validateSwiftMsg(String swiftMsg, 
							 SwiftValidationLevel validationLevel);
	
	ArrayList<String> getErrorList();
}
