package gr.datamation.swift.processor;

import com.prowidesoftware.swift.io.parser.SwiftParser;

import gr.datamation.swift.common.SwiftMessage;

import java.io.IOException;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): parses MT text with Prowide's SwiftParser; text that yields no block 1 or 2 is refused. */
public class SwiftMsgProcessor {

	public SwiftMessage ParseMsgStringToObject(String text) throws IOException {
		SwiftParser parser = new SwiftParser(text);
		com.prowidesoftware.swift.model.SwiftMessage m = parser.message();
		if (!parser.getErrors().isEmpty())
			throw new IOException(String.join("\n", parser.getErrors()));
		if (m == null || m.getBlock1() == null || m.getBlock2() == null)
			throw new IOException("Not an MT message: no basic or application header block");
		SwiftMessage sm = new SwiftMessage();
		sm.setMessage(m);
		return sm;
	}
}
