package gr.datamation.swift.validator;

import gr.datamation.swift.validator.validation.ValidationErrorList;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): the outcome of validating an MT message. */
public class SwiftValidObj {
	private final ValidationErrorList errors = new ValidationErrorList();

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public ValidationErrorList getValidationErrorList() {
		return errors;
	}
}
