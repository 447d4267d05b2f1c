package gr.datamation.validation.error;

import java.util.ArrayList;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): the errors of one validation. */
public class ValidationErrorList extends ArrayList<ValidationError> {
	private static final long serialVersionUID = 1L;
}
