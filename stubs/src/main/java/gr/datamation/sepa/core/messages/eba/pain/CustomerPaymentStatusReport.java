package gr.datamation.sepa.core.messages.eba.pain;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class CustomerPaymentStatusReport extends CoreMessage {
	public CustomerPaymentStatusReport() {
		super("urn:iso:std:iso:20022:tech:xsd:pain.002.001.03", "GrpHdr");
	}
}
