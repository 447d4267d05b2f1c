/*
 * Copies the entries of a SOAP Header into a request's arguments and attributes. updateRequest
 * parses the body and takes the Header element of the Envelope. It walks that element with
 * XMLParserUtils and SOAPHeadersElementParser, which names each entry by its "name" attribute and
 * gives it the value of its "value" attribute. When those attributes are absent, it uses the
 * element's local name and child text. The results and the raw body are then added to the request,
 * and any failure is logged at debug level.
 */
package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLElementParser;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.XMLUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * SOAP Header Processor.
 *
 */
public class WSSOAPHeaderDataProtocolHandler extends DataProtocol {

	private static final Logger log = LoggerFactory.getLogger(WSSOAPHeaderDataProtocolHandler.class.getName());
	
	/**
	 * Request parser implementation.  Parses SOAP Header.
	 */
	private static final class SOAPHeaderRequestParser extends XMLRequestParser {
		
		private XMLParserUtils parser;

		public SOAPHeaderRequestParser(final Request request) throws IOException, SAXException {
			super(request);
		}

		/**
		 * Parses the XML again on every call, because nothing is cached here.
		 */
		private synchronized Element getParseRootFromXML() throws IOException, SAXException {
			final Element doc = XMLUtils.openXMLDocFromStrBuffer(getXmlForParsing(),
					false).getDocumentElement();
			// Null when the root is not an Envelope or has no Header.
			return SOAPRequestParser.getHeaderFromEnvelope(doc);
		}

		@Override
		protected void doParseXml() throws IOException, SAXException {
			// The Header element is given to XMLParserUtils together with the name/value rules
			// below.
			parser = new XMLParserUtils(getParseRootFromXML(), new SOAPHeadersElementParser());
			parser.parseArgumentsAndAttributes();
		}

		@NonNls 
		@Override
		public String getOperationNameFromXML() {
			// This parser yields no operation name, and any caller that asks for one gets an
			// exception.
			throw new UnsupportedOperationException("Not Implemented.");
		}

		@Override
		public void saveResultsToRequest() {
			// Relies on doParseXml having set the parser; the entries are added to those the
			// request already holds.
			getRequest().getArguments().addAll(parser.getArgumentParameterList());
			getRequest().getAttributes().addAll(parser.getAttributeParameterList());
			// Removing the entry before the put leaves a single raw-body attribute.
			final String attrName = "recorded_raw_request";
            getRequest().getAttributes().removeParameter(attrName);
            getRequest().getAttributes().put(attrName, getRequest().getBodyAsString());
		}
		
		/**
		 * Takes element names and values from the "name" and "value" attributes, falling back
		 * to the local name and the child text.
         */
        private static final class SOAPHeadersElementParser implements XMLElementParser {
            
            @Override
            public String getElementName(final Element e) {
            	// For example, a header entry with name "a" and value "1" yields a=1, while an
            	// element named b with text 2 yields b=2.
            	if (e.hasAttribute("name"))
            		return e.getAttribute("name");
            	else
            		return e.getLocalName();
            }
            
            @Override
            public String getValue(final Element e) {
            	if (e.hasAttribute("value"))
            		return e.getAttribute("value");
            	else
            		return XMLUtils.getChildText(e);
            }
        }
	}

	@Override
	public void updateRequest(final Request request) {
        try {
			// Any failure in parsing or saving is caught and logged, so the request keeps whatever
			// was added before the error.
			new SOAPHeaderRequestParser(request).parseXml().saveResultsToRequest();
		} catch (final Exception e) {
			log.debug("An error occurred parsing the request.", e);
		}
	}
}
