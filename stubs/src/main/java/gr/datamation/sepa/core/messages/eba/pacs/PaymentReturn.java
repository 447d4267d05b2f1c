package gr.datamation.sepa.core.messages.eba.pacs;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class PaymentReturn extends CoreMessage {
	public PaymentReturn() {
		super("urn:iso:std:iso:20022:tech:xsd:pacs.004.001.02", "GrpHdr");
	}
}
