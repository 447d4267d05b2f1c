/*
 * Flags a SOAP message whose header holds an XML Signature. It requires the SOAP detector to
 * match, parses the body again and finds the root's Header child under the first SOAP namespace
 * that has one. It then checks for any Signature element in the XML Signature namespace at any
 * depth below that header.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SOAPSignatureContentDetector extends ContentDetector {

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
            // Namespaces are tried in Constants order; once a Header is found the loop stops, and
            // no other Header is looked at.
            for (String namespace : Constants.SOAP_NAMESPACES) {
                header = XMLUtils.findChildElement(rootElement, namespace, Constants.HEADER_ELEMENT);
                if(header != null){
                    break;
                }
            }
            // Without a header the result stays false, even if a Signature appears elsewhere.
            if(header == null) return result;

            // Signatures outside the header, for example in the Body, are not counted, whereas the
            // encryption detector scans the whole document for CipherData.
            NodeList nl = header.getElementsByTagNameNS(Constants.XML_SIGNATURE_NAMESPACE, Constants.SIGNATURE_ELEMENT);
            if (nl.getLength() > 0) {
                result = true;
            }
        } catch (Exception e) {
            // Parse failures are rethrown unchecked, not treated as a non-match.
            throw new RuntimeException(e);
        }
        return result;
    }
}
