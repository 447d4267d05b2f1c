package gr.datamation.sepa.core.messages.eba.pain;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class CustomerCreditTransferInitiation extends CoreMessage {
	public CustomerCreditTransferInitiation() {
		super("urn:iso:std:iso:20022:tech:xsd:pain.001.001.03", "GrpHdr");
	}
}
