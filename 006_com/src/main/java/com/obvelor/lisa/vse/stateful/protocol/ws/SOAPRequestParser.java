/*
 * Parses a SOAP request body. It first copies any WS-Addressing ReplyTo address from the Header
 * into the request metadata. It then takes the first child of the Body as the operation element,
 * and XMLParserUtils derives the operation name, arguments and attributes from it. doParseXml must
 * run before getOperationNameFromXML or saveResultsToRequest, because it creates the parser those
 * methods use. The parsed document root is cached for reuse.
 */
package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Parses a SOAP XML Request and saves the operation (tag name of the first element in the SOAP Body), its text-value 
 * as arguments, and its attributes (if it has any).
 *
 */
public final class SOAPRequestParser extends XMLRequestParser {
	
	/**
	 * Created by doParseXml and left null until then.
	 */
	private XMLParserUtils parser;
	private Element parseRoot;
	private String operation;
	
	public SOAPRequestParser(Request request) {
		super(request);
	}

	/**
	 * The XML is parsed once and the root is cached; the method is synchronized so that callers
	 * racing for the root share one parse.
	 */
	private synchronized Element getParseRootFromXML() throws IOException, SAXException {
		if (parseRoot == null)
		    parseRoot = XMLUtils.openXMLDocFromStrBuffer(getXmlForParsing(), false).getDocumentElement();
		return parseRoot;
	}
	
	public Element getSOAPRootElement() throws IOException, SAXException {
		// Returns null when the root is not an Envelope, has no Body, or the Body has no child
		// nodes.
		return getElementContainingNodeList(getParseRootFromXML());
	}
	
	@Override
	protected void doParseXml() throws IOException, SAXException {
		// The Header is handled before the Body, so the reply-to metadata is recorded even when no
		// operation is found.
		parseHeaderForReplyTo();
		parser = new XMLParserUtils(getSOAPRootElement());
		operation = getOperationNameFromXML();
		// Arguments and attributes are parsed only once an operation name has been found.
		if (operation != null)
		    parser.parseArgumentsAndAttributes();
	}

	public String getOperationNameFromXML() {
		return parser.getOperationNameFromParsedElement();
	}

	public void saveResultsToRequest() {
		// When no operation was found, nothing at all is written to the request.
		if (operation != null) {
			getRequest().setOperation(operation);
			getRequest().getArguments().addAll(parser.getArgumentParameterList());
			saveAttributesToRequest();
		}
	}
	
	private void saveAttributesToRequest() {
		getRequest().getAttributes().addAll(parser.getAttributeParameterList());
		// The old entry is removed before the put, so the request ends up with exactly one
		// raw-body attribute holding the current body text.
		final String attrName = "recorded_raw_request";
		getRequest().getAttributes().removeParameter(attrName);
		getRequest().getAttributes().put(attrName, getRequest().getBodyAsString());
	}

	private Element getElementContainingNodeList(final Element root) {
	    final Element body = getBodyFromEnvelope(root);
		final List<Node> elements = body == null ? null : XMLUtils.getChildNodeList(body, true);
		// Takes the first node that getChildNodeList returns for the Body, or returns null if the
		// Body is missing or empty.
		return elements != null && elements.size() > 0
				? (Element)elements.get(0)
				: null;
	}

	private void parseHeaderForReplyTo() throws IOException, SAXException {
		final Element header = getHeaderFromEnvelope(getParseRootFromXML());
		if (header != null)
			processHeaderElement(header, getRequest().getMetaData());
	}

	public static Element getBodyFromEnvelope(final Element envelope) {
		// Matched by local name only, so any namespace prefix on Envelope is accepted.
		return envelope != null && "Envelope".equals(envelope.getLocalName())
				? getChildElement(envelope, "Body")
				: null;
	}

	public static Element getHeaderFromEnvelope(final Element envelope) {
		return envelope != null && "Envelope".equals(envelope.getLocalName())
				? getChildElement(envelope, "Header")
				: null;
	}

	private static void processHeaderElement(final Element header, final ParameterList metaData) {
		// Reads only the path Header/ReplyTo/Address; if any step is missing, the metadata is left
		// unchanged.
		final Element replyTo = getChildElement(header, "ReplyTo");
		final Element address = replyTo == null 
				? null
				: getChildElement(replyTo, "Address");
		if (address != null) {
			metaData.put("lisa.vse.reply.to", 
					XMLUtils.getChildText(address));
		}
	}

	private static Element getChildElement(final Element parent, final String childTag) {
		final List<Node> children = XMLUtils.getChildNodeList(parent, true);
		// Returns the first child whose local name matches, or null if none does.
		for (final Node child : children)
		    if (childTag.equals(child.getLocalName()))
		        return (Element) child;
		return null;
	}
}
