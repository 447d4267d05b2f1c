/*
 * Turns an XML request body into request arguments, root attributes and an operation name. Blank
 * bodies and bodies that do not look like markup are left untouched. Otherwise the default parser
 * from XMLParserUtils parses the body and saves the results, and the operation is set to the root
 * element's local name. Parse errors are logged and rethrown unchecked, which stops the update
 * rather than ignoring the body.
 */
package com.obvelor.lisa.vse.stateful.protocol.xml;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.ca.sv.vsbuilder.VSBuilderDataProtocol;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.util.XMLUtils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

@DPH(
    moduleKey="com.obvelor.lisa.vse.ModuleVSE",
    nameKey="XMLDataProtocol.name",
    descriptionKey="XMLDataProtocol.description",
    id="XMLDPH",
    forRequests=true,
    forResponses=false,
    forTransientResponses=false,
    detectors={@DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.xml.XMLContentDetector")},
    detectedWeight=20
)
public class XMLDataProtocol extends DataProtocol implements VSBuilderDataProtocol {

    public static final String PROTOCOL_ID = "XMLDPH";
    
	private static final Logger log = LoggerFactory.getLogger(XMLDataProtocol.class);
    
    @Override
    public void updateRequest(Request request) {
        String requestBody = request.getBodyAsString();
        // A null or whitespace-only body returns before any parsing.
        if (requestBody == null || requestBody.trim().length() == 0)
            return;
        
        // Bodies that fail this check are skipped silently, with no error.
        if (XMLUtils.looksLikeMarkupLanguageText(requestBody)) {
            try {
                XMLRequestParser parser = XMLParserUtils.getDefaultXMLRequestParser(request);
                parser.parseXml().saveResultsToRequest();
                // Called after parseXml, which the default parser needs so that its XMLParserUtils
                // instance exists.
                request.setOperation(parser.getOperationNameFromXML());                
            } catch (IOException | SAXException e) {
            	log.error("An error occurred parsing the XML payload.", e);
                // Wraps the checked IO and SAX exceptions so that they propagate through
                // updateRequest's signature.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
    }

	// No configuration: getJSONConfig builds an empty object and getJSONSchema returns the empty
	// schema.
	@Override public void initFromJSON(final LisaJSON config) throws IOException {
		// XMLDataProtocol does no configuration
	}

	@Override public LisaJSON getJSONConfig() {
		return LisaJSON.builder().build();
	}

	@Override public LisaJSON getJSONSchema() throws IOException {
		return JSONSerializer.getEmptySchema();
	}
}
