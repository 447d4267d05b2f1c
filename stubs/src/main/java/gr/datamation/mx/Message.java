package gr.datamation.mx;

import gr.datamation.validation.error.ValidationError;
import gr.datamation.validation.error.ValidationErrorList;

import java.io.InputStream;


import org.w3c.dom.Element;

/**
 * Stand-in for the Datamation SWIFT/SEPA/MX libraries (commercial, served by no registry): an ISO 20022 (MX) message of one namespace. validateXML checks that the XML is
 * well-formed and is a Document of that namespace holding one message element; no schema is
 * checked (the schemas are not present).
 */
public class Message {
	private final String namespace;

	public Message(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public ValidationErrorList validateXML(InputStream in) {
		ValidationErrorList errors = new ValidationErrorList();
		try {
			Element root = MXUtils.parse(in);
			if (!"Document".equals(root.getLocalName()) || !namespace.equals(root.getNamespaceURI()))
				errors.add(new ValidationError("Root element must be Document in namespace " + namespace));
			int messages = 0;
			for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					messages++;
			if (messages != 1)
				errors.add(new ValidationError("Document must hold exactly one message element, found " + messages));
		} catch (Exception e) {
			errors.add(new ValidationError(e.toString()));
		}
		return errors;
	}
}
