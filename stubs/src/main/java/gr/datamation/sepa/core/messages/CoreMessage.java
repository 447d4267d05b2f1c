package gr.datamation.sepa.core.messages;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): a SEPA (EBA) message of one ISO 20022 namespace. Parsing needs well-formed XML whose
 * Document element is in that namespace; validate checks that it holds one message element with
 * a group header (GrpHdr, or Assgnmt for investigations). No schema is checked.
 */
public abstract class CoreMessage {
	private final String namespace;
	private final String header;
	private final List<String> errors = new ArrayList<String>();
	private Element document;

	protected CoreMessage(String namespace, String header) {
		this.namespace = namespace;
		this.header = header;
	}

	public void parseAndValidateString(String xml) throws Exception {
		errors.clear();
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		document = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		if (!"Document".equals(document.getLocalName()) || !namespace.equals(document.getNamespaceURI()))
			errors.add("Root element must be Document in namespace " + namespace);
	}

	public void validate() {
		if (document == null) {
			errors.add("No message parsed");
			return;
		}
		Element msg = null;
		int n = 0;
		for (org.w3c.dom.Node c = document.getFirstChild(); c != null; c = c.getNextSibling())
			if (c instanceof Element) {
				msg = (Element) c;
				n++;
			}
		if (n != 1) {
			errors.add("Document must hold exactly one message element, found " + n);
			return;
		}
		if (msg.getElementsByTagNameNS(namespace, header).getLength() == 0)
			errors.add("Missing " + header + " in " + msg.getLocalName());
	}

	public List<String> getErrors() {
		return errors;
	}
}
