/*
 * Flags a SOAP message as carrying encrypted content. After the SOAP detector accepts the payload,
 * the body is parsed again and the whole document is searched for an XML Encryption CipherData
 * element.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SOAPEncryptionContentDetector extends ContentDetector {

	private static final Log log = LogFactory.getLog(SOAPEncryptionContentDetector.class);
	private SOAPContentDetector soapContentDetector = new SOAPContentDetector();

	public boolean payloadMatches(BodyCarrier payload) {

		boolean result = false;
		try {
			// check that its soap
			if (!soapContentDetector.detect(payload)) {
				return result; // not xml, not SOAP
			}

			String content = payload.getBodyAsString();
			Document doc = XMLUtils.openXMLDocFromStrBuffer(content, false);
			Element rootElement = doc.getDocumentElement();

			// find CipherData
			NodeList nl = rootElement.getElementsByTagNameNS(Constants.XMLENC_NAMESPACE, Constants.CIPHER_DATA_ELEMENT);
			if (nl.getLength() > 0) {
				result = true;
			}
		} catch (Exception e) {
			// Failures are logged and then rethrown unchecked, so the caller still receives them.
			log.error(e);
			throw new RuntimeException(e);
		}

		return result;
	}

}
