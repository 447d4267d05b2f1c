/*
 * Adapts SWIFT FIN traffic for the virtual service. A request body is converted to XML, its
 * message type becomes the operation, an optional session ID goes into metadata, and the default
 * XML request parser then runs on it. FIN responses become XML. Transient responses are resolved
 * against the test state and turned back into FIN. Each handler reads its body through
 * getBodyText, so binary or blank bodies are left untouched.
 */
package com.obvelor.lisa.vse.stateful.protocol.swift;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.BodyCarrier;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLRequestParser;
import com.obvelor.util.ParameterList;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

@DPH(
	moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
	nameKey = "SwiftDataProtocol.name",
	descriptionKey = "SwiftDataProtocol.description",
	id = "",
	forRequests = true,
	forResponses = true,
	forTransientResponses = true,
	detectors = {@DPHDetector("com.obvelor.lisa.vse.stateful.detection.detectors.swift.SwiftContentDetector")},
	detectedWeight = 30)
public class SwiftDataProtocol extends DataProtocol {

	@NonNls
    public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	@NonNls
	private static final String RAW_REQUEST_ATTRIBUTE_KEY = "recorded_raw_request";

	private static final Logger log = Logger.getLogger(SwiftDataProtocol.class);

	//
	// DataProtocol implementation
	//
	@Override
    public void updateRequest(Request request) {
		// Binary bodies yield an empty string, so they stop here along with blank ones.
		String body = getBodyText(request);
		if (StringUtils.isEmpty(body)) {
			return;
		}

		// The type comes from block 2 of a FIN parse, and unparseable text gives null. In that
		// case the request keeps its recorded body and operation.
		String opName = SwiftDataProtocolHelper.getMessageType(body);
		if (StringUtils.isEmpty(opName)) {
			return;
		}

		String xml = SwiftDataProtocolHelper.swiftToXml(body);
		// The session ID is looked up in the converted XML, not in the raw FIN text.
		String sessionId = SwiftDataProtocolHelper.getSessionId(xml);

		request.setOperation(opName);
		request.setBody(xml);

		//store session ID in metadata
		ParameterList metaData = request.getMetaData();
		// Removing first ensures that a stale key from an earlier update does not survive when
		// this message has no session ID.
		metaData.removeParameter("lisa.vse.session.key");
		if (sessionId != null) {
			metaData.put("lisa.vse.session.key", sessionId);
		}
		request.setMetaData(metaData);

        // This must follow setBody, because the parser is built from the request and has to see
        // the XML body. A parse failure is logged and rethrown unchecked, which aborts the update
        // before the raw text is stored.
        try {
			XMLRequestParser parser = XMLParserUtils.getDefaultXMLRequestParser(request);
			parser
				.parseXml()
				.saveResultsToRequest();
        } catch (IOException | SAXException e) {
        	log.error(ModuleVSE.resources.get("vse.SwiftDataProtocol.xmlParseError"), e);
			throw new RuntimeException(e.getMessage(), e);
        }

		//store raw request
		request.getAttributes().removeParameter(RAW_REQUEST_ATTRIBUTE_KEY);
		request.getAttributes().put(RAW_REQUEST_ATTRIBUTE_KEY, body);
	}

	@Override
	public void updateRequest(TestExec testExec, Request request) {
        updateRequest(request);
	}

	@Override
	public void updateResponse(Response response) {
		String body = getBodyText(response);
		if (StringUtils.isEmpty(body)) {
			return;
		}

		// Only bodies that start with a FIN block 1 header are converted; anything else gets the
		// base class handling.
		if (SwiftDataProtocolHelper.isFin(body)) {
			response.setBody(SwiftDataProtocolHelper.swiftToXml(body));
		} else {
			super.updateResponse(response);
		}
	}

	@Override
	public void updateResponse(TestExec testExec, TransientResponse response) {
		String body = getBodyText(response);
		if (StringUtils.isEmpty(body)) {
			return;
		}

		// Property references in the XML template are resolved against the test state first, so
		// the FIN output carries the live values.
		String parseContent = testExec.parseInState(body);
		response.setBody(SwiftDataProtocolHelper.xmlToSwift(parseContent));
	}

	// helpers

	private String getBodyText(BodyCarrier bodyCarrier) {
		// Trimming lets a FIN header preceded by whitespace still match. A non-binary carrier
		// whose text is null yields null.
		String bodyText = bodyCarrier.isBinary() ? "" : bodyCarrier.getBodyAsString();
		if (bodyText != null) {
			bodyText = bodyText.trim();
		}
		return bodyText;
	}

}
