/*
 * Checks an XML file on disk against the traffic.xsd schema loaded from the classpath, logging the
 * outcome. validateSchema compiles the schema with a recording error handler, parses the file into
 * a DOM with external entity handling turned off, then validates the DOM. Recorded errors and
 * caught IO, SAX and parser configuration exceptions are logged and rethrown to the caller. main
 * runs the check on a fixed file name.
 */
package com.obvelor.lisa.vse.stateful.jpamodel;

import com.obvelor.lisa.annotations.NonNls;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Trying to validate a traffic.xml
 *
 */
public class TrafficXMLValidator {

	private static Log log = LogFactory
			.getLog("com.obvelor.lisa.vse.stateful.model.TrafficXMLValidator");

	/**
	 * A private class to handle the errors in the parsing while validating
	 */
	private final class MyErrorHandler implements ErrorHandler {

		/**
		 * Set by error and fatalError, and read after validation to decide whether to fail.
		 */
		public boolean validationError = false;

		/**
		 * Holds only the latest error, because each callback overwrites it.
		 */
		public SAXParseException saxParseException = null;

		@Override
		public void error(SAXParseException exception) throws SAXException {
			validationError = true;
			saxParseException = exception;
		}

		@Override
		public void fatalError(SAXParseException exception) throws SAXException {
			validationError = true;
			saxParseException = exception;
		}

		/**
		 * Warnings are ignored and never make validation fail.
		 */
		@Override
		public void warning(SAXParseException exception) throws SAXException {

		}
	}

	/**
	 * Validates the schema of a xml
	 * 
	 * @param xmlDocumentUrl
	 *            url of the xml
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void validateSchema(String xmlDocumentUrl) throws IOException,
			SAXException, ParserConfigurationException {
		// The schema is loaded from the classpath and read through its URL, so it may also be
		// inside a jar.
		URL schemaURL = TrafficXMLValidator.class.getClassLoader().getResource(
				"com/obvelor/lisa/vse/stateful/model/traffic.xsd");
		try {
			SchemaFactory schemaFactory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			// The handler is attached only to the schema factory, so it records problems found
			// while compiling the schema. Problems in the document surface as exceptions from
			// validate, which has no handler of its own.
			MyErrorHandler errorHandler = new MyErrorHandler();
			schemaFactory.setErrorHandler(errorHandler);
			Schema schemaXSD = schemaFactory.newSchema(schemaURL);
			Validator validator = schemaXSD.newValidator();
			// external entities are not resolved while parsing the document
			DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();
			parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			parserFactory.setExpandEntityReferences(false);
			DocumentBuilder parser = parserFactory.newDocumentBuilder();
			// The argument is opened as a file path, resolved against the working directory when
			// relative, not as a URL.
			Document document = parser.parse(new File(xmlDocumentUrl));
			validator.validate(new DOMSource(document));
			// Rethrows the last recorded SAXParseException, which the SAXException catch below
			// logs a second time before rethrowing.
			if (errorHandler.validationError) {
				log
						.error("XML Document has Error:"
								+ errorHandler.validationError
								+ ""
								+ errorHandler.saxParseException.getMessage());
				throw (errorHandler.saxParseException);
			} else {
				log.info("XML Document is valid");
			}
		} catch (IOException ioe) {
			log.error("IOException while validating XML: " + ioe);
			throw (ioe);
		} catch (SAXException sxe) {
			log.error("SAXException while validating XML: " + sxe);
			throw (sxe);
		} catch (ParserConfigurationException pce) {
			log.error("ParserConfigurationException while validating XML: "
					+ pce);
			throw (pce);
		}
	}

	/**
	 * Validates tXML.txt in the working directory and prints any failure's stack trace instead of
	 * propagating it.
	 */
	@NonNls
	public static void main(String[] argv) {
		String XmlDocumentUrl = "tXML.txt";
		TrafficXMLValidator validator = new TrafficXMLValidator();
		try {
			validator.validateSchema(XmlDocumentUrl);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
