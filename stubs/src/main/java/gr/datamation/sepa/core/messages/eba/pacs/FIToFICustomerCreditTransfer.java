package gr.datamation.sepa.core.messages.eba.pacs;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class FIToFICustomerCreditTransfer extends CoreMessage {
	public FIToFICustomerCreditTransfer() {
		super("urn:iso:std:iso:20022:tech:xsd:pacs.008.001.02", "GrpHdr");
	}
}
