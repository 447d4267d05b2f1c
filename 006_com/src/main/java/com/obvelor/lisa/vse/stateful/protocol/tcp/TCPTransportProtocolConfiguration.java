/*
 * Holds the TCP transport settings as string properties, one per key constant, kept by the base
 * configuration class and backed by a map of defaults. Each setter stores a raw string, each reset
 * method restores that key's default, and the Parsed getters resolve the value through a TestExec
 * and convert it to a host string, int port, boolean flag or keystore value. Charsets are kept as
 * names and turned into Charset objects only when read.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

public class TCPTransportProtocolConfiguration extends TransportProtocolConfiguration {

	/**
	 * These strings are the keys used both in the defaults map and in every get and put below.
	 */
	protected static final String LISTEN_HOST = "listenHost";
	protected static final String LISTEN_PORT = "listenPort";
	protected static final String TARGET_HOST = "targetHost";
	protected static final String TARGET_PORT = "targetPort";
	protected static final String TREAT_REQUEST_AS_TEXT = "treatRequestAsText";
	protected static final String TREAT_RESPONSE_AS_TEXT = "treatResponseAsText";
	protected static final String REQUEST_CHARSET = "requestCharset";
	protected static final String RESPONSE_CHARSET = "responseCharset";
	protected static final String REQUEST_DELIMITER = "requestDelimiter";
	protected static final String RESPONSE_DELIMITER = "responseDelimiter";
	protected static final String REQUEST_DELIMITER_DATA = "requestDelimiterData";
	protected static final String RESPONSE_DELIMITER_DATA = "responseDelimiterData";
	protected static final String USE_SSL_TO_CLIENT = "useSslToClient";
	protected static final String USE_SSL_TO_SERVER = "useSslToServer";
	protected static final String KEYSTORE_FILE = "sslKeystoreFile";
	protected static final String KEYSTORE_PASSWORD = "sslKeystorePassword";
	protected static final String ALIAS = "alias";
	

	/**
	 * Charset defaults are taken from the JVM default charset when the class loads, and the flags
	 * default to "false".
	 */
	private static final ImmutableMap<String, String> defaults = ImmutableMap.<String, String> builder()
	.put(TARGET_PORT, "")
	.put(TREAT_REQUEST_AS_TEXT, Boolean.FALSE.toString())		
	.put(TREAT_RESPONSE_AS_TEXT, Boolean.FALSE.toString())
	.put(REQUEST_CHARSET, Charset.defaultCharset().toString())
	.put(RESPONSE_CHARSET, Charset.defaultCharset().toString())
	.put(USE_SSL_TO_CLIENT, Boolean.FALSE.toString())
	.put(USE_SSL_TO_SERVER, Boolean.FALSE.toString())
	.put(KEYSTORE_FILE, "")
	.put(KEYSTORE_PASSWORD, "")
	.put(ALIAS, "")
	.put(LISTEN_HOST, NULL_DEFAULT)
	.put(LISTEN_PORT, NULL_DEFAULT)
	.put(TARGET_HOST, NULL_DEFAULT)
	.put(REQUEST_DELIMITER, NULL_DEFAULT)
	.put(RESPONSE_DELIMITER, NULL_DEFAULT)
	.put(REQUEST_DELIMITER_DATA, NULL_DEFAULT)
	.put(RESPONSE_DELIMITER_DATA, NULL_DEFAULT)
	.build();
 

	
	
	
	public TCPTransportProtocolConfiguration() {
		super(defaults);
	}
	
	/**
	 * Keys given in addDefaults replace or extend the base defaults; a key present in both
	 * takes its value from addDefaults.
	 */
	public TCPTransportProtocolConfiguration(Map<String, String> addDefaults) {
		super(mergeDefaults(addDefaults));
	}

	/**
	 * The LinkedHashMap copy keeps the base order, and putAll lets any key in addDefaults override
	 * the base value. ImmutableMap.copyOf then rejects a null key or value.
	 */
	private static ImmutableMap<String, String> mergeDefaults(Map<String, String> addDefaults) {
		Map<String, String> merged = new LinkedHashMap<String, String>(defaults);
		merged.putAll(addDefaults);
		return ImmutableMap.copyOf(merged);
	}
	
	public void resetListenHost() {
		setDefault(LISTEN_HOST);
	}
	
	public void resetListenPort() {
		setDefault(LISTEN_PORT);
	}
	
	public void resetTargetHost() {
		setDefault(TARGET_HOST);
	}
	
	public void resetTargetPort() {
		setDefault(TARGET_PORT);
	}
	
	public void resetTreatRequestAsText() {
		setDefault(TREAT_REQUEST_AS_TEXT);
	}
	
	public void resetTreatResponseAsText() {
		setDefault(TREAT_RESPONSE_AS_TEXT);
	}
	
	public void resetRequestCharset() {
		setDefault(REQUEST_CHARSET);
	}

	public void resetResponseCharset() {
		setDefault(RESPONSE_CHARSET);
	}

	public void resetRequestDelimiter() {
		setDefault(REQUEST_DELIMITER);
	}
	
	public void resetResponseDelimiter() {
		setDefault(RESPONSE_DELIMITER);
	}
	
	public void resetRequestDelimiterData() {
		setDefault(REQUEST_DELIMITER_DATA);
	}
	
	public void resetResponseDelimiterData() {
		setDefault(RESPONSE_DELIMITER_DATA);
	}
	
	public void resetSslToClient() {
		setDefault(USE_SSL_TO_CLIENT);
	}
	
	public void resetSslToServer() {
		setDefault(USE_SSL_TO_SERVER);
	}
	
	public void resetKeystoreFile() {
		setDefault(KEYSTORE_FILE);
	}
	
	public void resetKeystorePassword() {
		setDefault(KEYSTORE_PASSWORD);
	}
	
	public void resetAlias() {
		setDefault(ALIAS);
	}
	
	/**
	 * Resets both SSL flags and the keystore file, keystore password and alias to their defaults
	 * in one call.
	 */
	public void resetSsl() {
		resetSslToClient();
		resetSslToServer();
		resetKeystoreFile();
		resetKeystorePassword();
		resetAlias();
	}

	public void setListenHostUnparsed(String listenHost) {
		putUnparsed(LISTEN_HOST, listenHost);
	}

	public String getListenHostUnparsed() {
		return getUnparsed(LISTEN_HOST);
	}

	public void setListenPortUnparsed(String listenPort) {
		putUnparsed(LISTEN_PORT, listenPort);
	}

	public String getListenPortUnparsed() {
		return getUnparsed(LISTEN_PORT);
	}

	public void setTargetHostUnparsed(String targetHost) {
		putUnparsed(TARGET_HOST, targetHost);
	}

	public String getTargetHostUnparsed() {
		return getUnparsed(TARGET_HOST);
	}

	public void setTargetPortUnparsed(String targetPort) {
		putUnparsed(TARGET_PORT, targetPort);
	}

	public String getTargetPortUnparsed() {
		return getUnparsed(TARGET_PORT);
	}

	/**
	 * The JSON serializer stores "true" or "false" here when an encoding is present or missing;
	 * any other text is read as false by the boolean getters.
	 */
	public void setTreatRequestAsTextUnparsed(
			String treatRequestAsText) {
		putUnparsed(TREAT_REQUEST_AS_TEXT, treatRequestAsText);
	}
	
	public String getTreatRequestAsTextUnparsed() {
		return getUnparsed(TREAT_REQUEST_AS_TEXT);
	}

	public void setTreatResponseAsTextUnparsed(
			String treatResponseAsText) {
		putUnparsed(TREAT_RESPONSE_AS_TEXT, treatResponseAsText);
	}
	
	public String getTreatResponseAsTextUnparsed() {
		return getUnparsed(TREAT_RESPONSE_AS_TEXT);
	}
	
	public void setRequestCharset(String requestCharset) {
		putUnparsed(REQUEST_CHARSET, requestCharset);
	}
	
	/**
	 * Any string can be stored as a charset name, but Charset.forName throws on an unknown or
	 * malformed name, so a bad value fails only here when it is read.
	 */
	public Charset getRequestCharset() {
		return Charset.forName(getUnparsed(REQUEST_CHARSET));
	}
	
	public void setResponseCharset(String responseCharset) {
		putUnparsed(RESPONSE_CHARSET, responseCharset);
	}
	
	public Charset getResponseCharset() {
		return Charset.forName(getUnparsed(RESPONSE_CHARSET));
	}
	
	public void setUseSslToClientUnparsed(
			String useSslToClient) {
		putUnparsed(USE_SSL_TO_CLIENT, useSslToClient);
	}
	
	public String getUseSslToClientUnparsed() {
		return getUnparsed(USE_SSL_TO_CLIENT);
	}

	public void setUseSslToServerUnparsed(
			String useSslToServer) {
		putUnparsed(USE_SSL_TO_SERVER, useSslToServer);
	}
	
	public String getUseSslToServerUnparsed() {
		return getUnparsed(USE_SSL_TO_SERVER);
	}
	
	public void setKeystoreFileUnparsed(String keystoreFile) {
		putUnparsed(KEYSTORE_FILE, keystoreFile);
	}

	public String getKeystoreFileUnparsed() {
		return getUnparsed(KEYSTORE_FILE);
	}

	public void setKeystorePasswordUnparsed(String keystorePassword) {
		putUnparsed(KEYSTORE_PASSWORD, keystorePassword);
	}

	public String getKeystorePasswordUnparsed() {
		return getUnparsed(KEYSTORE_PASSWORD);
	}
	
	public void setAliasUnparsed(String alias) {
		putUnparsed(ALIAS, alias);
	}

	public String getAliasUnparsed() {
		return getUnparsed(ALIAS);
	}

	public String getListenHostParsed(TestExec testExec) {
		return getParsed(LISTEN_HOST, testExec);
	}
	
	/**
	 * A null or empty parsed value gives 0, for example the target port's "" default, while "8080"
	 * gives 8080. A non-numeric value such as "80a" makes Integer.parseInt throw
	 * NumberFormatException. getParsed is called up to three times.
	 */
	public int getListenPortParsed(TestExec testExec) {
		return getParsed(LISTEN_PORT, testExec) != null && !getParsed(LISTEN_PORT, testExec).isEmpty() ? Integer.parseInt(getParsed(LISTEN_PORT, testExec)) : 0;
	}

	public String getTargetHostParsed(TestExec testExec) {
		return getParsed(TARGET_HOST, testExec);
	}

	public int getTargetPortParsed(TestExec testExec) {
		return getParsed(TARGET_PORT, testExec) != null && !getParsed(TARGET_PORT, testExec).isEmpty() ? Integer.parseInt(getParsed(TARGET_PORT, testExec)) : 0;
	}
	
	/**
	 * True only when the parsed value equals "true" ignoring case; null and any other text give
	 * false.
	 */
	public boolean getTreatRequestAsTextParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(TREAT_REQUEST_AS_TEXT, testExec));
	}
	
	public boolean getTreatResponseAsTextParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(TREAT_RESPONSE_AS_TEXT, testExec));
	}

	public boolean getUseSslToClientParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(USE_SSL_TO_CLIENT, testExec));
	}
	
	public boolean getUseSslToServerParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(USE_SSL_TO_SERVER, testExec));
	}

	public String getKeystoreFileParsed(TestExec testExec) {
		return getParsed(KEYSTORE_FILE, testExec);
	}

	public String getKeystorePasswordParsed(TestExec testExec) {
		return getParsed(KEYSTORE_PASSWORD, testExec);
	}

	public String getAliasParsed(TestExec testExec) {
		return getParsed(ALIAS, testExec);
	}																																				
}
