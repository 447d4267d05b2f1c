/*
 * Decides whether a payload is a SOAP message. It first requires the XML detector to accept the
 * body, then parses the body and checks that the root's local name is Envelope and that the root
 * has a Body child in one of the known SOAP namespaces. The signature, security and encryption
 * detectors run this check before their own.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.vse.stateful.detection.detectors.ContentDetector;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.util.XMLUtils;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SOAPContentDetector extends ContentDetector {

    /**
     * Its own XML detector instance; a payload it rejects returns false before any parsing.
     */
    private XMLContentDetector xmlDetector = new XMLContentDetector();

    public boolean payloadMatches(BodyCarrier payload) {
        boolean result = false;
        try {
            //check that its xml
            if (!xmlDetector.detect(payload)) {
                return result; //not xml, not SOAP
            }

            String content = payload.getBodyAsString();
            Document doc = XMLUtils.openXMLDocFromStrBuffer(content, false);
            Element rootElement = doc.getDocumentElement();
            // Only the root's local name is compared here, not its namespace, so the namespace
            // test rests on the Body lookup below.
            if(!Constants.ENVELOPE_ELEMENT.equals(rootElement.getLocalName())){
                return result; //safety check
            }
            // The first namespace with a Body child ends the search; the root's own namespace is
            // never compared with the one the Body is found under.
            for (String namespace : Constants.SOAP_NAMESPACES) {
                Element soapBody = XMLUtils.findChildElement(rootElement, namespace, Constants.BODY_ELEMENT);
                if(soapBody != null){
                    result = true;
                    break;
                }
            }

        } catch (Exception e) {
            // Any parse or lookup failure is rethrown unchecked rather than read as a non-match,
            // so a body that passed the XML check but fails to parse reaches the caller as an
            // exception.
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Returns the first child whose local name equals childTag, ignoring namespace, or null if
     * none; each item from getChildNodeList(parent, true) is cast to Element, so a non-Element
     * item would throw ClassCastException.
     */
    Element getChildElement(Element parent, String childTag) {

        Element result = null;

        List elementNodes = XMLUtils.getChildNodeList(parent, true);
        int size = elementNodes.size();
        for (int i = 0; i < size; i++) {
            Element child = (Element)elementNodes.get(i);
            if(childTag.equals(child.getLocalName())) {
                result = child;
                break;
            }
        }
        return result;
    }
}
