/*
 * Flags a SOAP message that carries a security header block. After the SOAP check it reparses the
 * body and takes the first Header child of the root found under any known SOAP namespace. It then
 * looks beneath that header for a Security element whose namespace URI fits the secext pattern.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SOAPSecurityContentDetector extends ContentDetector {

	private SOAPContentDetector soapContentDetector = new SOAPContentDetector();

	public boolean payloadMatches(BodyCarrier payload) {
		boolean result = false;
		try {
			//check that its soap
			if (!soapContentDetector.detect(payload)) {
				return result; //not xml, not SOAP
			}

			String content = payload.getBodyAsString();
			Document doc = XMLUtils.openXMLDocFromStrBuffer(content, false);
			Element rootElement = doc.getDocumentElement();

			Element header = null;
			// Namespaces are tried in Constants order, and only the first Header found is
			// searched.
			for (String namespace : Constants.SOAP_NAMESPACES) {
				header = XMLUtils.findChildElement(rootElement, namespace, Constants.HEADER_ELEMENT);
				if (header != null) {
					break;
				}
			}
			// A message without a header cannot hold the security block.
			if (header == null) return result;

			// The wildcard namespace lists Security elements at any depth under the header
			// whatever their namespace, and the loop then keeps only those in a matching
			// namespace.
			NodeList nl = header.getElementsByTagNameNS("*", Constants.SECURITY_ELEMENT);
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				String namespaceURI = node.getNamespaceURI();
				// An element with no namespace gives null and is skipped; otherwise the whole URI
				// must fit the pattern, and the first one that does ends the search with true.
				if (namespaceURI != null && namespaceURI.matches(Constants.WSSE_NAMESPACE_PATTERN)) {
					return true;
				}
			}

		} catch (Exception e) {
			// Parse and lookup failures surface as unchecked exceptions instead of a false result.
			throw new RuntimeException(e);
		}
		return result;
	}
}
