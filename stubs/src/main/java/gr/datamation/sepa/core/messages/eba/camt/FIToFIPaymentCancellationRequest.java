package gr.datamation.sepa.core.messages.eba.camt;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class FIToFIPaymentCancellationRequest extends CoreMessage {
	public FIToFIPaymentCancellationRequest() {
		super("urn:iso:std:iso:20022:tech:xsd:camt.056.001.01", "Assgnmt");
	}
}
