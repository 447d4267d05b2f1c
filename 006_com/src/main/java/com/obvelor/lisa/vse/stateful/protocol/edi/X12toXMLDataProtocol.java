package com.obvelor.lisa.vse.stateful.protocol.edi;

import com.berryworks.edireader.EDIReader;
import com.berryworks.edireader.EDIReaderFactory;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.DPH;
import com.obvelor.lisa.annotations.vse.DPHDetector;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.protocol.DataProtocol;
import com.obvelor.lisa.vse.stateful.protocol.xml.XMLParserUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * X12toXMLDataProtocol converts X12 EDI request payloads to XML. Translations
 * of responses are not supported, therefore only requests use this plugin.
 * 
 * <p>
 * Some example EDI data follows.
 * 
 * <pre>
 * ISA*00*          *00*          *ZZ*SUBMITTERS ID  *ZZ*RECEIVERS ID   *010412*1253*U*00401*000000905*1*T*+~GS*HC*SenderID*ReceiverID*20010412*1310*1*X*004010X098~
 * </pre>
 * 
 * </p>
 * 
 * Request translation from EDI to XML.
 * <ul>
 * <li>levels: group = GS and transaction = ST</li>
 * <li>arguments and attributes: parsed out of the XML into the request</li>
 * <li>operation: DocType of the transaction, followed by "-" and the first six
 * characters of the group StandardVersion when present</li>
 * </ul>
 */
@DPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE",
     nameKey = "X12toXMLDataProtocol.name",
     descriptionKey = "X12toXMLDataProtocol.description",
     id = "",
     forRequests = true,
     forResponses = false,
     forTransientResponses = false,
     detectors = { @DPHDetector(value = "com.obvelor.lisa.vse.stateful.detection.detectors.edi.X12ContentDetector") },
     detectedWeight = 10)
public class X12toXMLDataProtocol extends DataProtocol {
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp. "
			+ " All rights reserved";

	private static final Logger log = LoggerFactory
			.getLogger(X12toXMLDataProtocol.class);

	/**
	 * Translates the incoming EDI request body to XML, parses it into the
	 * request and keeps the raw EDI as a request attribute.
	 */
	@Override
	public void updateRequest(Request request) {

		/*
		 * The payload for the incoming request.
		 */
		byte[] payloadBytes = request.getBodyAsByteArray();

		if (log.isTraceEnabled()) {
			// The bytes are decoded with the platform default charset, here and wherever the
			// payload is turned back into a string below.
			log.trace("updateRequest from EDI={}", new String(payloadBytes));
		}

		try {
			InputSource inputSource = new InputSource(new ByteArrayInputStream(
					payloadBytes));
			// The factory reads from this InputSource to pick the reader type, and the same source
			// is then given to the SAXSource for parsing.
			EDIReader ediReader = EDIReaderFactory.createEDIReader(inputSource);

			/* holds the XML. */
			ByteArrayOutputStream xmlByteStream = new ByteArrayOutputStream();
			// No charset is given, so the XML is encoded with the platform default; the body is
			// decoded the same way below.
			Writer xmlWriter = new OutputStreamWriter(xmlByteStream);

			/*
			 * Perform the magic combination of the SAX output into an XML
			 * stream.
			 */
			SAXSource saxSource = new SAXSource(ediReader, inputSource);
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			StreamResult xmlResult = new StreamResult(xmlWriter);
			// OutputStreamWriter buffers its output, so the writer is flushed before the
			// stream is read to make the bytes taken below hold all of the written XML.
			transformer.transform(saxSource, xmlResult);
			xmlWriter.flush();

			if (log.isTraceEnabled()) {
				log.trace("updateRequest to XML={}", xmlByteStream.toString());
			}

			/*
			 * The payload is replaced with the XML version.
			 */
			request.setBody(new String(xmlByteStream.toByteArray()));

			/*
			 * Parse the XML into the request's arguments, attributes and
			 * operation.
			 */
			new X12XMLRequestParser(request).parseXml().saveResultsToRequest();

			/* and now save away the raw EDI */
			request.getAttributes()
					.put(XMLParserUtils.RAW_REQUEST_ATTR_NAME,
							new String(payloadBytes));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Every failure is logged and rethrown unchecked, so a payload that cannot be
			// converted fails the request instead of passing through unchanged.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
