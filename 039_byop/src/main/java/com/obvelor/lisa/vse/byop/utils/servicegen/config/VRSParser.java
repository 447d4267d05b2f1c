/*
 * Reads a VRS XML file once, in the constructor, and exposes the protocol class name and its
 * configuration element through two getters. Parsing finds the root's Protocol child and branches
 * on its type attribute. For the RR-pairs wrapper protocol, it descends into the nested delegate
 * protocol and gives it the outer Transport. For any other type, it keeps the top-level protocol
 * as is. A missing required element or an XML parse error surfaces as IOException.
 */
package com.obvelor.lisa.vse.byop.utils.servicegen.config;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.VSFromRRPairsTransportProtocol;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Class to parse out the relevant information from a VRS file. This gets the needed information for the Transport
 * from the VSFromRRPairsTransportProtocol contained within a VRS used with RRPairs.
 */
public final class VRSParser {

    @NonNls
    private static final String PROTOCOL_TAG = "Protocol";
    @NonNls
    private static final String TRANSPORT_TAG = "Transport";
    @NonNls
    private static final String DELEGATE_CONTAINER_TAG = "transportProtocol";
    @NonNls
    private static final String TYPE_ATTR = "type";

    /**
     * Holds the wrapper's type for standard files, or the delegate's type for RR-pairs files.
     */
    private String protocolClass;
    private Element protocolConfig;

    public VRSParser(Path vrsFile) throws IOException {
        parse(vrsFile);
    }

    private void parse(Path vrsFile) throws IOException {
        try (InputStream vrsIS = Files.newInputStream(vrsFile)) {
            openDocAndLoadValues(vrsIS);
        } catch (SAXException e) {
            // Parse errors are wrapped so callers handle a single checked exception type.
            throw new IOException(e.getMessage(), e);
        }
    }

    private void openDocAndLoadValues(InputStream vrsIS)
            throws IOException, SAXException {

        Element protocolNode = getProtocolElement(vrsIS);
        String protoClass = protocolNode.getAttribute(TYPE_ATTR);
        // Only an exact match on the wrapper class name takes the delegate path; an absent type
        // attribute reads as an empty string under DOM and falls to the standard branch.
        if (VSFromRRPairsTransportProtocol.class.getName().equals(protoClass)) {
            loadFromRRPairVRS(protocolNode);
        } else {
            loadFromStdVRS(protoClass, protocolNode);
        }
    }

    private Element getProtocolElement(InputStream vrsIS)
            throws IOException, SAXException {
        Document vrsDoc = XMLUtils.openXMLDoc(vrsIS, false);
        return getChildElementWithValidation(vrsDoc.getDocumentElement(), PROTOCOL_TAG);
    }

    private Element getChildElementWithValidation(Element parent, String childTag)
            throws IOException {
        // A null result means the expected structure is absent, reported as IOException.
        Element node = XMLUtils.findChildElement(parent, childTag);
        if (node == null) {
            throw new IOException("Improperly formatted VRS provided.");
        }
        return node;
    }

    private void loadFromRRPairVRS(Element protocolNode)
            throws IOException {
        // All four lookups run before replaceChild, so a malformed file throws before the tree is
        // changed.
        Element transportNodeToUse = getChildElementWithValidation(protocolNode, TRANSPORT_TAG);
        Element delegateContainer = getChildElementWithValidation(protocolNode, DELEGATE_CONTAINER_TAG);
        Element delegateProtocolNode = getChildElementWithValidation(delegateContainer, PROTOCOL_TAG);
        Element delegateTransportNode = getChildElementWithValidation(delegateProtocolNode, TRANSPORT_TAG);
        String protoClass = delegateProtocolNode.getAttribute(TYPE_ATTR);
        // the delegate protocol uses the outer protocol's transport in place of its own
        delegateProtocolNode.replaceChild(transportNodeToUse, delegateTransportNode);

        this.protocolClass = protoClass;
        this.protocolConfig = delegateProtocolNode;
    }

    private void loadFromStdVRS(String clazz, Element protocolNode) {
        this.protocolClass = clazz;
        this.protocolConfig = protocolNode;
    }

    public String getProtocolClass() {
        return protocolClass;
    }

    /**
     * Returns the same element the parser holds, still attached to the parsed document.
     */
    public Element getProtocolConfig() {
        return protocolConfig;
    }
}
