package gr.datamation.sepa.core.messages.eba.pacs;

import gr.datamation.sepa.core.messages.CoreMessage;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry). */
public class FIToFIPaymentStatusReport extends CoreMessage {
	public FIToFIPaymentStatusReport() {
		super("urn:iso:std:iso:20022:tech:xsd:pacs.002.001.03S2", "GrpHdr");
	}
}
