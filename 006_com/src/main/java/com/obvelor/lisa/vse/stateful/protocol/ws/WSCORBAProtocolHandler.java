/*
 * Handles CORBA messages sent over HTTP inside SOAP envelopes. updateRequest runs
 * CORBARequestParser, which checks whether the first Body element is named "request". If it is,
 * that element's children are sorted into an operation, type and value lists, and extra
 * attributes. If the type and value lists are the same length, the CORBA data is written to the
 * request and the SOAP results are dropped. Otherwise the results of the inner SOAPRequestParser
 * are saved instead. Any exception is logged at debug level, leaving whatever was written before
 * it on the request.
 */
package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Protocol parser for CORBA Messages over HTTP.
 * 
 *
 */
public class WSCORBAProtocolHandler extends WSSOAPProtocolHandler {
    
    private static final Logger log = LoggerFactory.getLogger(WSCORBAProtocolHandler.class);
	
	private static class CORBARequestParser extends XMLRequestParser {

		private SOAPRequestParser soapParser;
		/**
		 * Set to true only in saveResultsToRequest, once CORBA data is found; it then stops the
		 * SOAP results from being saved.
		 */
		private boolean bypassParentParse = false;
		private List<String> types;
		private List<String> values;
		private ParameterList corbaAttributes;
		private String operation;
		/**
		 * Arguments and attributes are collected in these lists first and merged into the request
		 * in one step at the end.
		 */
		private ParameterList tmpReqAttributes = new ParameterList();
		private ParameterList tmpReqArguments = new ParameterList();

		public CORBARequestParser(final Request request) {
			super(request);
			// Works on the same Request, so the SOAP parser supplies the Body root and any
			// fallback results.
			soapParser = new SOAPRequestParser(request);
		}

		@Override
		protected void doParseXml() throws IOException, SAXException {
			parseCorba();
			// The bypass flag is still false at this point, so the SOAP parse always runs; its
			// results are dropped later if CORBA data is found.
			if (shouldDelegateToSOAP())
				soapParser.parseXml();
		}

		@Override
		public String getOperationNameFromXML() {
			// The operation name comes from the SOAP parser, not from the CORBA "operation"
			// element.
			return soapParser == null ? null : soapParser.getOperationNameFromXML();
		}

		@Override
		public void saveResultsToRequest() {
			// This check must come first, because it sets the bypass flag that the SOAP delegation
			// below tests.
			if (corbaInfoWasFound())
				writeCorbaInfoToRequestObjectIfAppropriate();
			if (shouldDelegateToSOAP())
				soapParser.saveResultsToRequest();
		}

		private boolean corbaInfoWasFound() {
			// The lists must be the same length; for example, two requestTypes with one
			// requestValues means no CORBA data, and the SOAP results are saved instead.
			return types != null && values != null && types.size() == values.size();
		}

		private boolean shouldDelegateToSOAP() {
			return !bypassParentParse && soapParser != null;
		}
		
		private Element getParseRoot() throws IOException, SAXException {
		    return soapParser == null ? null : soapParser.getSOAPRootElement();
		}

		private void parseCorba() throws IOException, SAXException {
		    // If the Body has no child element, getParseRoot returns null and this call throws;
		    // updateRequest catches that.
		    if ("request".equals(getParseRoot().getLocalName()))
		        extractCorbaInfo();
		}

		private void extractCorbaInfo() throws IOException, SAXException {
			// Fresh lists for each extraction, so earlier results are not carried over.
			initializeTempCorbaInfoLists();
			final List<Node> elements = XMLUtils.getChildNodeList(getParseRoot(), false);
			for (final Node element : elements)
				extractCorbaInfoFromElement((Element) element);
		}

		private void initializeTempCorbaInfoLists() {
			types = new ArrayList<String>();
			values = new ArrayList<String>();
			corbaAttributes = new ParameterList();
		}

		private void extractCorbaInfoFromElement(final Element element) {
			switch (element.getLocalName()) {
				case "operation" :
					operation = XMLUtils.getChildText(element);
					break;
				case "requestTypes" :
					types.add(XMLUtils.getChildText(element));
					break;
				case "requestValues" :
					values.add(XMLUtils.getChildText(element));
					break;
				default :
					// Any child not handled above becomes an attribute, named by its local name
					// and holding its text.
					corbaAttributes.put(element.getLocalName(), XMLUtils.getChildText(element));
			}
		}

		private void writeCorbaInfoToRequestObjectIfAppropriate() {
			// Set even when no operation was found; in that case neither the CORBA data nor the
			// SOAP results reach the request.
			bypassParentParse = true;
			if (operation != null)
			    saveCorbaInfoToRequest();
		}
		
        private void saveCorbaInfoToRequest() {
            getRequest().setOperation(operation);
            convertTypesAndValuesToArgumentsAndAttributes();
            copyCorbaAttributesToRequest();
            saveParsedArgumentsAndAttributesToRequest();
        }

        private void convertTypesAndValuesToArgumentsAndAttributes() {
            // The argument and separator counters are independent and each starts at 1. For
            // example, types [ARGUMENT, X, ARGUMENT] with values [a, b, c] give arg1=a, sep1=b and
            // arg2=c.
            int arg = 0;
            int sep = 0;
            for (int loop = 0; loop < types.size(); loop++) {
            	if ("ARGUMENT".equals(types.get(loop)))
                	getArgumentParameterList().put("arg" + ++arg, values.get(loop));
                else
                	getAttributeParameterList().put("sep" + ++sep, values.get(loop));
            }
        }

		private void copyCorbaAttributesToRequest() {
			// The extra CORBA attributes are added after the sepN entries.
			getAttributeParameterList().addAll(corbaAttributes);
		}

		private ParameterList getAttributeParameterList() {
			return tmpReqAttributes;
		}

		private ParameterList getArgumentParameterList() {
			return tmpReqArguments;
		}

		private void saveParsedArgumentsAndAttributesToRequest() {
			getRequest().getArguments().addAll(getArgumentParameterList());
			getRequest().getAttributes().addAll(getAttributeParameterList());
			// The existing entry is replaced, so only one raw-body attribute remains.
			final String attrName = "recorded_raw_request";
			getRequest().getAttributes().removeParameter(attrName);
			getRequest().getAttributes().put(attrName, getRequest().getBodyAsString());
	    }
	}
	
	@Override
	public void updateRequest(final Request request) {
	    try {
	        // parseXml returns the parser itself, which lets the save call be chained onto it.
	        new CORBARequestParser(request).parseXml().saveResultsToRequest();
	    } catch (final Exception e) {
	        log.debug("An error occurred parsing an operation from a CORBA request.  Assuming it's not CORBA.", e); 
        }
	}
}
