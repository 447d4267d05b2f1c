/*
 * Enriches incoming SOAP requests and answers requests the service does not recognise.
 * updateRequest first parses the body as it stands with SOAPRequestParser. If that fails, it
 * rebuilds the body from only the SOAP part of a MIME message and parses again. Both
 * unknown-response paths share updateUnknownResponse, which sends a 200 text/xml reply whose body
 * is read from a configurable file. The handler has no JSON configuration.
 */
package com.obvelor.lisa.vse.stateful.protocol.ws;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.http.HttpProtocolHandler;
import com.obvelor.util.Parameter;
import com.obvelor.util.StreamHelp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Declares the handler for requests only, found by the SOAP content detector with a detected
 * weight of 30.
 */
@DPH(
    moduleKey="com.obvelor.lisa.vse.ModuleVSE",
    nameKey="WSSOAPProtocolHandler.name",
    descriptionKey="WSSOAPProtocolHandler.description",
    id="SOAPDPH",
    forRequests=true,
    forResponses=false,
    forTransientResponses=false,
    detectors={@DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.SOAPContentDetector")},
    detectedWeight=30
)
public class WSSOAPProtocolHandler extends DataProtocol implements VSBuilderDataProtocol {

	// Same value as the id in the annotation above.
	public static final String PROTOCOL_ID = "SOAPDPH";
	
	private static final Logger log = LoggerFactory.getLogger(WSSOAPProtocolHandler.class);

	// Read once when the class loads; the system property, when set, replaces the default path
	// given to StreamHelp.readFileIntoString.
	private static final String DEFAULT_UNKNOWN_RESPONSE_PATH=
		System.getProperty("lisa.vse.unknownopfault",
	                       "com.obvelor.lisa.vse.stateful.protocol.ws.UnknownSOAPFault.xml");
		
		@Override
		public void updateRequest(Request request) {
	    	// The first attempt uses the body unchanged, so plain SOAP envelopes never go through
	    	// the MIME rebuild.
	    	try {
	    		parseSoapXml(request);
	    	} catch(Exception e) {
	    		//if we fail to parse then strip the mime header info and try again
	    		try {
	    			// filterSoapXML only replaces the body after every step succeeds, so the retry
	    			// sees either the extracted SOAP part or the original body.
	    			filterSoapXML(request);
	    			parseSoapXml(request);
	    		} catch(Exception e2) {
	    			// A second failure is only logged at debug level, and the request passes on
	    			// with whatever the parser had already saved.
	    			log.debug("An error occurred parsing an operation from a soap request.  Assuming it's not soap.", e2);
	    		}
	    	}
		}
		

		// Each metadata parameter becomes a MIME header, so that SAAJ's MessageFactory can read
		// the Content-Type (for example a multipart boundary) when it splits the body.
		private void filterSoapXML(Request request) throws SOAPException, IOException, TransformerException {
			// process the message to remove extra mime data, keeping only the SOAP part
			MimeHeaders mimeHeaders = new MimeHeaders(); 
			for (Iterator<Parameter> i = request.getMetaData().iterator();i.hasNext();) {
				Parameter parameter = i.next();
				mimeHeaders.addHeader(parameter.getKey(),parameter.getValue());
			}

			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer made with no stylesheet is an identity copy, used here to serialise
			// the SOAP part's DOM source into text.
			Transformer transformer = tf.newTransformer();
			
			MessageFactory mf = MessageFactory.newInstance();
			SOAPMessage soapMessage = mf.createMessage(mimeHeaders, new ByteArrayInputStream(request.getBodyAsByteArray()));
			Source source = soapMessage.getSOAPPart().getContent();
			
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			transformer.transform(source, result);
			
			// Overwrites the original, possibly multipart, body with the XML of the SOAP part
			// alone.
			request.setBody(writer.toString());
		}


		private void parseSoapXml(Request request) throws IOException, SAXException {
			new SOAPRequestParser(request).parseXml().saveResultsToRequest();
		}

	    @Override
	    public void updateUnknownConversationalResponse(Response response) {
	    	updateUnknownResponse(response);
	    }

	    @Override
	    public  void updateUnknownStatelessResponse(Response response) {
	    	updateUnknownResponse(response);
	    }
	 
	    // Always uses status 200, whether the body is the fault file or the error text.
	    private void updateUnknownResponse(Response response) {
	        HttpProtocolHandler.setResponseCode(response, 200);
			String responseText;
			try {
				responseText = StreamHelp.readFileIntoString(DEFAULT_UNKNOWN_RESPONSE_PATH);
			} catch (IOException ioe) {
				// If the file cannot be read, the body becomes a localised message built from the
				// path and the IO error text.
				responseText = ModuleVSE.resources.get(
							"autogen.vse.stateful.protocol.ws.WSSOAPProtocolHandler.str.2",
							new String[] {DEFAULT_UNKNOWN_RESPONSE_PATH, ioe.getMessage() });
			}
			response.setBody(responseText);
			HttpProtocolHandler.setResponseContentType(response, "text/xml");
		}

	// Nothing to read, so the JSON config and schema below are empty.
	@Override public void initFromJSON(final LisaJSON config) throws IOException {
		// WSSOAPProtocolHandler has no configuration
	}

	@Override public LisaJSON getJSONConfig() {
		return LisaJSON.builder().build();
	}

	@Override public LisaJSON getJSONSchema() throws IOException {
		return JSONSerializer.getEmptySchema();
	}
}
