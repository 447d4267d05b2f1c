/*
 * Holds the settings for a JCo IDoc transport as string entries in the inherited
 * TransportProtocolConfiguration store, keyed by the package-private constants below. The
 * constructor seeds every key, so each getter has an entry to read even before anything is set.
 * Setters store raw text through putUnparsed. Unparsed getters return that text as stored. Parsed
 * getters hand the key and a TestExec to the inherited getParsed. The editor panel in this package
 * reads these values through display and writes them back through save.
 */
package com.ca.sv.protocol.jcoidoc;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;

import java.io.PrintWriter;

import org.w3c.dom.Element;

public class JcoIdocProtocolConfiguration extends TransportProtocolConfiguration {

	/**
	 * The literal values double as the names used by the editor's component constants, so renaming
	 * a key here without renaming it there breaks the match.
	 */
	static final String CLIENT_RFC_DESTINATION_PROPS_FILE_KEY = "clientRFCDestinationPropsFile";
	static final String CLIENT_RFC_DESTINATION_NAME_KEY = "clientRFCDestinationName";
	static final String CLIENT_SYSTEM_PROPS_FILE_KEY = "clientSystemPropsFile";
	static final String CLIENT_SYSTEM_NAME_KEY = "clientSystemName";
	static final String OPERATION_NAME_XPATH_EXPRESSIONS = "operationNameXpathExpressions";
	static final String REQUEST_IDENTIFIER_XPATH_EXPRESSIONS = "requestIdentifierXpathExpressions";

	static final String SERVER_RFC_DESTINATION_PROPS_FILE_KEY = "serverRFCDestinationPropsFile";
	static final String SERVER_RFC_DESTINATION_NAME_KEY = "serverRFCDestinationName";
	static final String SERVER_SYSTEM_PROPS_FILE_KEY = "serverSystemPropsFile";
	static final String SERVER_SYSTEM_NAME_KEY = "serverSystemName";
	static final String RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS = "responseIdentifierXpathExpressions";

	/**
	 * Three XPath expressions joined by commas, with no spaces around them, selecting the text of
	 * IDOCTYP, SNDPRN and RCVPRN elements anywhere under an IDOC element. Only the operation-name
	 * key gets a non-null default.
	 */
	private static final String DEFAULT_OPERATION_NAME_XPATH_EXPRESSIONS = "//IDOC//IDOCTYP/text()," +
			                                         "//IDOC//SNDPRN/text()," +
			                                         "//IDOC//RCVPRN/text()";

	/**
	 * Seeds all eleven keys in a fixed order. Ten start as null, and
	 * OPERATION_NAME_XPATH_EXPRESSIONS starts as the three-expression default. An instance
	 * therefore starts with a known entry for every setting rather than a missing one.
	 */
	public JcoIdocProtocolConfiguration() {
		super();
		
		putUnparsed(CLIENT_RFC_DESTINATION_PROPS_FILE_KEY, null);
		putUnparsed(CLIENT_RFC_DESTINATION_NAME_KEY, null);
		putUnparsed(CLIENT_SYSTEM_PROPS_FILE_KEY, null);
		putUnparsed(CLIENT_SYSTEM_NAME_KEY, null);
		putUnparsed(OPERATION_NAME_XPATH_EXPRESSIONS, DEFAULT_OPERATION_NAME_XPATH_EXPRESSIONS);
		putUnparsed(REQUEST_IDENTIFIER_XPATH_EXPRESSIONS, null);

		putUnparsed(SERVER_RFC_DESTINATION_PROPS_FILE_KEY, null);
		putUnparsed(SERVER_RFC_DESTINATION_NAME_KEY, null);
		putUnparsed(SERVER_SYSTEM_PROPS_FILE_KEY, null);
		putUnparsed(SERVER_SYSTEM_NAME_KEY, null);
		putUnparsed(RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS, null);
	}

	/**
	 * Every client and server setting follows one pattern. The Unparsed getter returns the stored
	 * text. The setter overwrites it, null included. The Parsed getter passes the same key plus
	 * the current TestExec to the inherited getParsed.
	 */
	public String getClientRFCDestinationNameUnparsed() {
		return getUnparsed(CLIENT_RFC_DESTINATION_NAME_KEY);
	}
	

	public void setClientRFCDestinationNameUnparsed(String vseDestinationUnparsed) {
		putUnparsed(CLIENT_RFC_DESTINATION_NAME_KEY, vseDestinationUnparsed);

	}
	
	/**
	 * Needs a live TestExec, so it belongs at run time. The Unparsed getter is the variant to use
	 * when editing.
	 */
	public String getClientRFCDestinationNameParsed(TestExec testExec) {
		return getParsed(CLIENT_RFC_DESTINATION_NAME_KEY, testExec);
	}

	public String getClientRFCDestinationPropsFileUnparsed() {
		return getUnparsed(CLIENT_RFC_DESTINATION_PROPS_FILE_KEY);
	}
	
	public void setClientRFCDestinationPropsFileUnparsed(String vseDestinationUnparsed) {
		putUnparsed(CLIENT_RFC_DESTINATION_PROPS_FILE_KEY, vseDestinationUnparsed);

	}

	public String getClientRFCDestinationPropsFileParsed(TestExec testExec) {
		return getParsed(CLIENT_RFC_DESTINATION_PROPS_FILE_KEY, testExec);
	}

	public String getClientSystemPropsFileUnparsed() {
		return getUnparsed(CLIENT_SYSTEM_PROPS_FILE_KEY);
	}
	
	public void setClientSystemPropsFileUnparsed(String vseDestinationUnparsed) {
		putUnparsed(CLIENT_SYSTEM_PROPS_FILE_KEY, vseDestinationUnparsed);

	}

	public String getClientSystemPropsFileParsed(TestExec testExec) {
		return getParsed(CLIENT_SYSTEM_PROPS_FILE_KEY, testExec);
	}

	public String getClientSystemNameUnparsed() {
		return getUnparsed(CLIENT_SYSTEM_NAME_KEY);
	}
	
	public void setClientSystemNameUnparsed(String vseDestinationUnparsed) {
		putUnparsed(CLIENT_SYSTEM_NAME_KEY, vseDestinationUnparsed);

	}

	public String getClientSystemNameParsed(TestExec testExec) {
		return getParsed(CLIENT_SYSTEM_NAME_KEY, testExec);
	}

	public String getServerSystemPropsFileUnparsed() {
		return getUnparsed(SERVER_SYSTEM_PROPS_FILE_KEY);
	}
	
	public void setServerSystemPropsFileUnparsed(String vseDestinationUnparsed) {
		putUnparsed(SERVER_SYSTEM_PROPS_FILE_KEY, vseDestinationUnparsed);

	}

	public String getServerSystemPropsFileParsed(TestExec testExec) {
		return getParsed(SERVER_SYSTEM_PROPS_FILE_KEY, testExec);
	}

	public String getServerSystemNameUnparsed() {
		return getUnparsed(SERVER_SYSTEM_NAME_KEY);
	}
	
	public void setServerSystemNameUnparsed(String serverSystemNameUnparsed) {
		putUnparsed(SERVER_SYSTEM_NAME_KEY, serverSystemNameUnparsed);

	}

	public String getServerSystemNameParsed(TestExec testExec) {
		return getParsed(SERVER_SYSTEM_NAME_KEY, testExec);
	}

	public String getServerRFCDestinationPropsFileUnparsed() {
		return getUnparsed(SERVER_RFC_DESTINATION_PROPS_FILE_KEY);
	}
	
	public void setServerRFCDestinationPropsFileUnparsed(String vseDestinationUnparsed) {
		putUnparsed(SERVER_RFC_DESTINATION_PROPS_FILE_KEY, vseDestinationUnparsed);

	}

	public String getServerRFCDestinationPropsFileParsed(TestExec testExec) {
		return getParsed(SERVER_RFC_DESTINATION_PROPS_FILE_KEY, testExec);
	}

	public String getServerRFCDestinationNameUnparsed() {
		return getUnparsed(SERVER_RFC_DESTINATION_NAME_KEY);
	}
	
	public void setServerRFCDestinationNameUnparsed(String serverRFCDestinationName) {
		putUnparsed(SERVER_RFC_DESTINATION_NAME_KEY, serverRFCDestinationName);

	}

	public String getServerRFCDestinationNameParsed(TestExec testExec) {
		return getParsed(SERVER_RFC_DESTINATION_NAME_KEY, testExec);
	}
	
	/**
	 * The three XPath settings have only unparsed accessors in this class. A caller wanting a
	 * parsed form must use the inherited getParsed with the constant directly.
	 */
	public String getOperationNameXpathExpressionsUnparsed() {
		return getUnparsed(OPERATION_NAME_XPATH_EXPRESSIONS);
	}

	public void setOperationNameXpathExpressionsUnparsed(String operationNameXpathExpressions) {
		putUnparsed(OPERATION_NAME_XPATH_EXPRESSIONS, operationNameXpathExpressions);
	}

	public String getRequestIdentifierXpathExpressionsUnparsed() {
		return getUnparsed(REQUEST_IDENTIFIER_XPATH_EXPRESSIONS);
	}

	public void setRequestIdentifierXpathExpressionsUnparsed(String requestIdentifierXpathExpressions) {
		putUnparsed(REQUEST_IDENTIFIER_XPATH_EXPRESSIONS,requestIdentifierXpathExpressions);
	}

	public String getResponseIdentifierXpathExpressionsUnparsed() {
		return getUnparsed(RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS);
	}

	public void setResponseIdentifierXpathExpressionsUnparsed(String responseIdentifierXpathExpressions) {
		putUnparsed(RESPONSE_IDENTIFIER_XPATH_EXPRESSIONS, responseIdentifierXpathExpressions);
	}
	
	/**
	 * Initialize this configuration's data from the given XML element.
	 * 
	 * @param dbne
	 *            node
	 */
	@Override
	public void initialize(Element dbne) {

		// Delegates entirely to the superclass loader. This class adds no element handling of its
		// own, so all eleven keys are read back only as far as the inherited code handles them.
		super.initialize(dbne);
	}

	@Override
	public void writeSubXML(PrintWriter out) {
		// Writes only what the superclass writes. No extra XML is emitted for the keys seeded in
		// the constructor.
		super.writeSubXML(out);

	}
}
