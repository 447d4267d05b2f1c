package gr.datamation.swift.common;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): an MT message, held as parsed by Prowide pw-swift-core. */
public class SwiftMessage {
	private com.prowidesoftware.swift.model.SwiftMessage message;

	public com.prowidesoftware.swift.model.SwiftMessage getMessage() {
		return message;
	}

	public void setMessage(com.prowidesoftware.swift.model.SwiftMessage message) {
		this.message = message;
	}
}
