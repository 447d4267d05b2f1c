package gr.datamation.mx;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): finds an MX message's type from the namespace of its Document element. */
public class MXUtils {
	private static final String ISO20022 = "urn:iso:std:iso:20022:tech:xsd:";

	static Element parse(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return f.newDocumentBuilder().parse(in).getDocumentElement();
	}

	/** The message of the XML's ISO 20022 namespace, or null when it has none. */
	public static Message autoParseXML(String xml) throws Exception {
		Element root = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		String ns = root.getNamespaceURI();
		return ns != null && ns.startsWith(ISO20022) ? new Message(ns) : null;
	}
}
