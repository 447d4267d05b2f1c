/*
 * Holds the namespace URIs, local element names and one namespace regex that the XML detectors in
 * this package compare parsed documents against. The SOAP checks use the envelope, header and body
 * names, while the signature, security and encryption checks use the rest.
 */
package com.obvelor.lisa.vse.stateful.detection.detectors.xml;

import com.obvelor.lisa.annotations.NonNls;

@NonNls
public class Constants {

    /**
     * Three SOAP envelope namespaces; detectors try them in array order and stop at the first one
     * under which the wanted child element is found.
     */
    public static final String[] SOAP_NAMESPACES = {"http://schemas.xmlsoap.org/soap/envelope/",
                                                    "http://www.w3.org/2001/12/soap-envelope",
                                                    "http://www.w3.org/2003/05/soap-envelope"};
    public static final String   ENVELOPE_ELEMENT = "Envelope";
    public static final String   HEADER_ELEMENT = "Header";
    public static final String   BODY_ELEMENT = "Body";

    public static final String XML_SIGNATURE_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * A regular expression rather than a literal URI: it is applied with String.matches, so the
     * whole namespace must fit, with four digits then two digits in the path before /secext.
     */
    public static final String WSSE_NAMESPACE_PATTERN = "http://schemas.xmlsoap.org/ws/[0-9]{4}/[0-9]{2}/secext";
    public static final String SIGNATURE_ELEMENT = "Signature";
    public static final String SECURITY_ELEMENT = "Security";

    /**
     * Namespace of XML Encryption elements; only the CipherData lookup uses it.
     */
    public static final String XMLENC_NAMESPACE = "http://www.w3.org/2001/04/xmlenc#";
    public static final String ENCRYPTED_DATA_ELEMENT = "EncryptedData";
    public static final String CIPHER_DATA_ELEMENT = "CipherData";
}
