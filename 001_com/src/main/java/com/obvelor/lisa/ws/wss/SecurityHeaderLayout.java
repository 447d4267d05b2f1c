package com.obvelor.lisa.ws.wss;

import org.apache.ws.security.message.WSSecHeader;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Arranges the children of a wsse:Security header. WSS4J puts each new security element first in
 * the header; a signature that covers the timestamp is expected after the timestamp instead.
 */
public final class SecurityHeaderLayout {

    private static final String DSIG_NS = "http://www.w3.org/2000/09/xmldsig#";
    private static final String WSU_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    private SecurityHeaderLayout() {
    }

    /**
     * Moves the first ds:Signature of the header right behind the wsu:Timestamp when it stands in
     * front of it.
     */
    public static void moveSignatureAfterTimestamp(WSSecHeader secHeader) {
        if (secHeader == null || secHeader.getSecurityHeader() == null) {
            return;
        }
        Element header = secHeader.getSecurityHeader();
        Element signature = null;
        Element timestamp = null;
        for (Node n = header.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            if (signature == null && timestamp == null && "Signature".equals(n.getLocalName()) && DSIG_NS.equals(n.getNamespaceURI())) {
                signature = (Element) n;
            } else if (timestamp == null && "Timestamp".equals(n.getLocalName()) && WSU_NS.equals(n.getNamespaceURI())) {
                timestamp = (Element) n;
            }
        }
        if (signature != null && timestamp != null) {
            header.removeChild(signature);
            header.insertBefore(signature, timestamp.getNextSibling());
        }
    }
}
