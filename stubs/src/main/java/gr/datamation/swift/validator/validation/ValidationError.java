package gr.datamation.swift.validator.validation;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): one validation error. */
public class ValidationError {
	private final String text;

	public ValidationError(String text) {
		this.text = text;
	}

	public String toString() {
		return text;
	}
}
