/*
 * Stores HTTP transport settings as text under fixed keys through the inherited putUnparsed,
 * getUnparsed, setDefault and getParsed calls. Most settings have three kinds of accessor: a reset
 * method that hands the key to setDefault, a raw setter/getter pair, and a parsed getter that
 * passes a TestExec to getParsed and converts the result to int, boolean or SSLClientAuthType. The
 * no-argument constructor also seeds the chained proxy settings from Rules. setSuggestedPort picks
 * a listen port that HttpProtocolHandler accepts. HttpTransportProtocolUiHelper reads the parsed
 * values to validate a configuration.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.Rules;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocolConfiguration;
import com.obvelor.util.StrUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Random;

/**
 * This class holds all the persistent state necessary for serializing and loading objects of this class.
 */
public class HttpTransportProtocolConfiguration extends TransportProtocolConfiguration {
	
	/**
	 * The string values, not the constant names, are the stored keys; for example
	 * EXPECT_SSL_FROM_CLIENTS is stored as useSslToClient and CLIENT_FACING_KEYSTORE_FILE as
	 * sslServerKeystoreFile.
	 */
	protected static final String LISTEN_HOST = "listenHost";
	protected static final String LISTEN_PORT = "listenPort";
	protected static final String TARGET_HOST = "targetHost";
	protected static final String TARGET_PORT = "targetPort";
	protected static final String USE_GATEWAY = "useGateway";
	protected static final String HOST_HEADER_PASS_THROUGH = "hostHeaderPassThrough";
	protected static final String EXPECT_SSL_FROM_CLIENTS = "useSslToClient";	
	protected static final String SSL_CLIENT_AUTH_TYPE = "sslClientAuthType";	
	protected static final String INITIATE_SSL_TO_SERVER = "useSslToServer";
	protected static final String CLIENT_FACING_KEYSTORE_FILE = "sslServerKeystoreFile";
	protected static final String CLIENT_FACING_KEYSTORE_PASSWORD = "sslServerKeystorePassword";
	protected static final String SERVER_FACING_KEYSTORE_FILE = "sslClientKeystoreFile";
	protected static final String SERVER_FACING_KEYSTORE_PASSWORD = "sslClientKeystorePassword";
	protected static final String KEYSTORE_TYPE = "keystoreType";
	protected static final String KEY_PASSWORD = "keyPassword";
	protected static final String ALIAS = "alias";
	protected static final String SERVER_FACING_ALIAS = "serverAlias";
	
	/**
	 * None of these chained proxy keys has an entry in defaults; only the no-argument constructor
	 * fills them.
	 */
	protected static final String CHAINED_HTTP_PROXY_HOST = "chainedHttpProxyHost";
	protected static final String CHAINED_HTTP_PROXY_PORT = "chainedHttpProxyPort";
	protected static final String CHAINED_HTTP_PROXY_BYPASS = "chainedHttpProxyBypass";
	protected static final String CHAINED_HTTPS_PROXY_HOST = "chainedHttpsProxyHost";
	protected static final String CHAINED_HTTPS_PROXY_PORT = "chainedHttpsProxyPort";
	protected static final String CHAINED_HTTPS_PROXY_BYPASS = "chainedHttpsProxyBypass";
	protected static final String CHAINED_HTTP_PROXY_ACTIVE = "chainedHttpProxyActive";
	protected static final String CHAINED_HTTPS_PROXY_ACTIVE = "chainedHttpsProxyActive";
	
	protected static final String BASE_PATH = "basePath";
	protected static final String NEED_SEPARATE_BIND = "needSeparateBind";
	protected static final String DO_APPLY_STRUCTURE = "doApplyStructure";
	
	/**
	 * Default text for each key, given to the superclass constructor. Booleans are the strings
	 * "true" or "false", and the target port defaults to the empty string, which
	 * getTargetPortParsed turns into -1.
	 */
	private static final ImmutableMap<String, String> defaults = 
		ImmutableMap.<String, String>builder().
			put(TARGET_PORT, "").
			put(USE_GATEWAY, Boolean.TRUE.toString()).
			put(HOST_HEADER_PASS_THROUGH, Boolean.FALSE.toString()).
			put(EXPECT_SSL_FROM_CLIENTS, Boolean.FALSE.toString()).
			put(SSL_CLIENT_AUTH_TYPE, SSLClientAuthType.NONE.getType()).
			put(INITIATE_SSL_TO_SERVER, Boolean.FALSE.toString()).
			put(NEED_SEPARATE_BIND, Boolean.FALSE.toString()).
			put(DO_APPLY_STRUCTURE, Boolean.FALSE.toString()).
			put(LISTEN_HOST, NULL_DEFAULT).
			put(LISTEN_PORT, NULL_DEFAULT).
			put(TARGET_HOST, NULL_DEFAULT).
			put(CLIENT_FACING_KEYSTORE_FILE, NULL_DEFAULT).
			put(CLIENT_FACING_KEYSTORE_PASSWORD, NULL_DEFAULT).
			put(SERVER_FACING_KEYSTORE_FILE, NULL_DEFAULT).
			put(SERVER_FACING_KEYSTORE_PASSWORD, NULL_DEFAULT).
			put(KEYSTORE_TYPE, NULL_DEFAULT).
			put(KEY_PASSWORD, NULL_DEFAULT).
			put(ALIAS, NULL_DEFAULT).
			put(SERVER_FACING_ALIAS, NULL_DEFAULT).
			put(BASE_PATH, NULL_DEFAULT).
			build();

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	/**
	 * Starts from defaults, then copies the chained proxy settings from Rules and derives the two
	 * active flags from them.
	 */
	public HttpTransportProtocolConfiguration() {
		super(defaults);
		                         
		// emptyToNull stores null rather than an empty string when Rules has no value.
		putUnparsed(CHAINED_HTTP_PROXY_HOST, 
				Strings.emptyToNull(Rules.getHttpProxyHost()));
		putUnparsed(CHAINED_HTTP_PROXY_PORT, 
				Strings.emptyToNull(Rules.getHttpProxyPort()));
		putUnparsed(CHAINED_HTTP_PROXY_BYPASS, 
				Strings.emptyToNull(Rules.getHttpProxyBypassHosts()));
		
		putUnparsed(CHAINED_HTTPS_PROXY_HOST, 
				Strings.emptyToNull(Rules.getHttpsProxyHost()));
		putUnparsed(CHAINED_HTTPS_PROXY_PORT, 
				Strings.emptyToNull(Rules.getHttpsProxyPort()));
		putUnparsed(CHAINED_HTTPS_PROXY_BYPASS, 
				Strings.emptyToNull(Rules.getHttpsProxyBypassHosts()));
		
		// Must run after the host and port are stored, because it reads them back through the
		// getters; for example a host with an empty port gives "false".
		putUnparsed(CHAINED_HTTP_PROXY_ACTIVE, 
				String.valueOf(!Strings.isNullOrEmpty(getChainedHttpProxyHostUnparsed()) && 
						!Strings.isNullOrEmpty(getChainedHttpProxyPortUnparsed())));
		
		putUnparsed(CHAINED_HTTPS_PROXY_ACTIVE, 
				String.valueOf(!Strings.isNullOrEmpty(getChainedHttpsProxyHostUnparsed()) && 
						!Strings.isNullOrEmpty(getChainedHttpsProxyPortUnparsed())));
		
	}
	
	
	/**
	 * Merges the extra defaults into the base map; Guava's builder throws IllegalArgumentException
	 * if addlDefaults repeats a key already in defaults. This constructor does not seed the
	 * chained proxy keys.
	 */
	public HttpTransportProtocolConfiguration(Map<String, String> addlDefaults) {
		super(ImmutableMap.<String, String>builder().
			putAll(defaults).
			putAll(addlDefaults).
			build());
	}
	
	/**
	 * Each reset method passes one key to the inherited setDefault; no reset exists for the
	 * chained proxy keys, which have no default entry.
	 */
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
	
	public void resetUseGateway() {
		setDefault(USE_GATEWAY);
	}
	
	public void resetHostHeaderPassThrough() {
		setDefault(HOST_HEADER_PASS_THROUGH);
	}
	
	public void resetExpectSSLFromClients() {
		setDefault(EXPECT_SSL_FROM_CLIENTS);
	}
	
	public void resetSSLClientAuthType() {
		setDefault(SSL_CLIENT_AUTH_TYPE);
	}
	
	public void resetClientFacingKeyStoreFile() {
		setDefault(CLIENT_FACING_KEYSTORE_FILE);
	}
	
	public void resetClientFacingKeyStorePassword() {
		setDefault(CLIENT_FACING_KEYSTORE_PASSWORD);
	}
	
	public void resetInitiateSSLToServer() {
		setDefault(INITIATE_SSL_TO_SERVER);
	}
	
	public void resetServerFacingKeyStoreFile() {
		setDefault(SERVER_FACING_KEYSTORE_FILE);
	}
	
	public void resetServerFacingKeyStorePassword() {
		setDefault(SERVER_FACING_KEYSTORE_PASSWORD);
	}
	
	public void resetKeystoreType() {
		setDefault(KEYSTORE_TYPE);
	}
	
	public void resetKeyPassword() {
		setDefault(KEY_PASSWORD);
	}
	
	public void resetAlias() {
		setDefault(ALIAS);
	}
	
	public void resetServerFacingAlias() {
		setDefault(SERVER_FACING_ALIAS);
	}

	public void resetBasePath() {
		setDefault(BASE_PATH);
	}

	public void resetNeedSeparateBind() {
		setDefault(NEED_SEPARATE_BIND);	
	}
	
	public void resetDoApplyStructure() {
		setDefault(DO_APPLY_STRUCTURE);	
	}


	/**
	 * Draws random ports from the Rules dynamic range until HttpProtocolHandler accepts one, then
	 * stores it as the listen port; if every try fails, the listen port is left unchanged. Draws
	 * can repeat, so not every port in the range is checked.
	 */
	public void setSuggestedPort() {		
		// An empty base path falls back to "/" so the test URI always has a path.
		String basePath = (StrUtil.isEmpty(getBasePathUnparsed()) ? "/" : getBasePathUnparsed());
		int tries = 0;
		Random rand = new Random();
		while(true) {
			try {
				// nextInt needs a positive bound, so the maximum must not be below the minimum;
				// with a minimum of 8000 and a maximum of 8009, nextInt(10) yields 0 to 9 and the
				// port 8000 to 8009.
				int portToTry = 
						rand.nextInt(Rules.getMaxDynamicVsPort() - Rules.getMinDynamicVsPort() + 1) + Rules.getMinDynamicVsPort();
				URI resource = 
						new URI("http://localhost:" + String.valueOf(portToTry) + basePath);
				// Only a successful check sets the port and ends the method.
				if(HttpProtocolHandler.canDeployResource(resource)) {
					setListenPortUnparsed(String.valueOf(portToTry));
					return;
				} else {
					tries++;
				}
			} catch(URISyntaxException e) {
				// A bad custom base path is replaced by "/" and the loop retries without counting
				// a try; if "/" itself fails, a RuntimeException with no message is thrown.
				if(basePath.equals("/")) {
					throw new RuntimeException();
				} else {
					basePath = "/";
				}
			}
			// Gives up after max minus min rejected ports; for 8000 to 8009 that is 9 tries, and
			// with equal bounds it is a single try.
			if(tries >= (Rules.getMaxDynamicVsPort() - Rules.getMinDynamicVsPort())) {
				break;
			}
		}
	}
	
	/**
	 * The raw accessors below store and return text unchanged; only setTargetPortUnparsed rewrites
	 * its input.
	 */
	public String getListenHostUnparsed() {
		return getUnparsed(LISTEN_HOST);
	}

	public void setListenHostUnparsed(String listenHostUnparsed) {
		putUnparsed(LISTEN_HOST, listenHostUnparsed);
	}

	public String getListenPortUnparsed() {
		return getUnparsed(LISTEN_PORT);
	}

	public void setListenPortUnparsed(String listenPortUnparsed) {
		putUnparsed(LISTEN_PORT, listenPortUnparsed);
	}

	public String getTargetHostUnparsed() {
		return getUnparsed(TARGET_HOST);
	}

	public void setTargetHostUnparsed(String targetHostUnparsed) {
		putUnparsed(TARGET_HOST, targetHostUnparsed);
	}

	public String getTargetPortUnparsed() {
		return getUnparsed(TARGET_PORT);
	}

	public void setTargetPortUnparsed(String targetPortUnparsed) {
		// Null or empty becomes "0", so getTargetPortParsed returns 0 after this setter but -1
		// after resetTargetPort, which restores the empty default; validate rejects both when a
		// gateway is used.
		putUnparsed(TARGET_PORT, Strings.isNullOrEmpty(targetPortUnparsed) ? "0" : targetPortUnparsed);
	}

	public String getUseGatewayUnparsed() {
		return getUnparsed(USE_GATEWAY);
	}

	public void setUseGatewayUnparsed(String useGatewayUnparsed) {
		putUnparsed(USE_GATEWAY, useGatewayUnparsed);
	}

	public String getHostHeaderPassThroughUnparsed() {
		return getUnparsed(HOST_HEADER_PASS_THROUGH);
	}

	public void setHostHeaderPassThroughUnparsed(String hostHeaderPassThrough) {
		putUnparsed(HOST_HEADER_PASS_THROUGH, hostHeaderPassThrough);
	}
	
	public String getExpectSSLFromClientsUnparsed() {
		return getUnparsed(EXPECT_SSL_FROM_CLIENTS);
	}

	public void setExpectSSLFromClientsUnparsed(String useSslToClientUnparsed) {
		putUnparsed(EXPECT_SSL_FROM_CLIENTS, useSslToClientUnparsed);
	}
	
	public String getSSLClientAuthTypeUnparsed() {
		return getUnparsed(SSL_CLIENT_AUTH_TYPE);
	}

	public void setSSLClientAuthTypeUnparsed(String sslClientAuthTypeUnparsed) {
		putUnparsed(SSL_CLIENT_AUTH_TYPE, sslClientAuthTypeUnparsed);
	}
	
	public String getClientFacingKeyStoreFileUnparsed() {
		return getUnparsed(CLIENT_FACING_KEYSTORE_FILE);
	}

	public void setClientFacingKeyStoreFileUnparsed(String keystoreFileUnparsed) {
		putUnparsed(CLIENT_FACING_KEYSTORE_FILE, keystoreFileUnparsed);
	}
	
	public String getClientFacingKeyStorePasswordUnparsed() {
		return getUnparsed(CLIENT_FACING_KEYSTORE_PASSWORD);
	}

	public void setClientFacingKeyStorePasswordUnparsed(String keystorePasswordUnparsed) {
		putUnparsed(CLIENT_FACING_KEYSTORE_PASSWORD, keystorePasswordUnparsed);
	}
	
	public String getInitiateSSLToServerUnparsed() {
		return getUnparsed(INITIATE_SSL_TO_SERVER);
	}

	public void setInitiateSSLToServerUnparsed(String useSslToServerUnparsed) {
		putUnparsed(INITIATE_SSL_TO_SERVER, useSslToServerUnparsed);
	}
	
	public String getServerFacingKeyStoreFileUnparsed() {
		return getUnparsed(SERVER_FACING_KEYSTORE_FILE);
	}

	public void setServerFacingKeyStoreFileUnparsed(String keystoreFileUnparsed) {
		putUnparsed(SERVER_FACING_KEYSTORE_FILE, keystoreFileUnparsed);
	}
	
	public String getServerFacingKeyStorePasswordUnparsed() {
		return getUnparsed(SERVER_FACING_KEYSTORE_PASSWORD);
	}

	public void setServerFacingKeyStorePasswordUnparsed(String keystorePasswordUnparsed) {
		putUnparsed(SERVER_FACING_KEYSTORE_PASSWORD, keystorePasswordUnparsed);
	}
	
	public String getKeystoreTypeUnparsed() {
		return getUnparsed(KEYSTORE_TYPE);
	}

	public void setKeystoreTypeUnparsed(String keystoreTypeUnparsed) {
		putUnparsed(KEYSTORE_TYPE, keystoreTypeUnparsed);
	}
	
	public String getKeyPasswordUnparsed() {
		return getUnparsed(KEY_PASSWORD);
	}

	public void setKeyPasswordUnparsed(String keyPasswordUnparsed) {
		putUnparsed(KEY_PASSWORD, keyPasswordUnparsed);
	}
	
	public String getAliasUnparsed() {
		return getUnparsed(ALIAS);
	}

	public void setAliasUnparsed(String aliasUnparsed) {
		putUnparsed(ALIAS, aliasUnparsed);
	}
	
	public String getServerFacingAliasUnparsed() {
		return getUnparsed(SERVER_FACING_ALIAS);
	}

	public void setServerFacingAliasUnparsed(String aliasUnparsed) {
		putUnparsed(SERVER_FACING_ALIAS, aliasUnparsed);
	}
	
	
	/**
	 * Changing the proxy host or port here does not recompute the active flags; those have their
	 * own setters.
	 */
	public String getChainedHttpProxyHostUnparsed(){
		return getUnparsed(CHAINED_HTTP_PROXY_HOST);
	}
	
	public void setChainedHttpProxyHostUnparsed(String chainedHttpProxyHostUnparsed) {
		putUnparsed(CHAINED_HTTP_PROXY_HOST, chainedHttpProxyHostUnparsed);
	}
	
	public String getChainedHttpProxyPortUnparsed(){
		return getUnparsed(CHAINED_HTTP_PROXY_PORT);
	}
	
	public void setChainedHttpProxyPortUnparsed(String chainedHttpProxyPort) {
		putUnparsed(CHAINED_HTTP_PROXY_PORT, chainedHttpProxyPort);
	}
	
	public String getChainedHttpProxyBypassUnparsed() {
		return getUnparsed(CHAINED_HTTP_PROXY_BYPASS);
	}

	public void setChainedHttpProxyBypassUnparsed(String chainedHttpProxyBypassUnparsed) {
		putUnparsed(CHAINED_HTTP_PROXY_BYPASS, chainedHttpProxyBypassUnparsed);
		
	}
	
	
	public String getChainedHttpsProxyHostUnparsed(){
		return getUnparsed(CHAINED_HTTPS_PROXY_HOST);
	}
	
	public void setChainedHttpsProxyHostUnparsed(String chainedHttpsProxyHostUnparsed) {
		putUnparsed(CHAINED_HTTPS_PROXY_HOST, chainedHttpsProxyHostUnparsed);
	}
	
	public String getChainedHttpsProxyPortUnparsed(){
		return getUnparsed(CHAINED_HTTPS_PROXY_PORT);
	}
	
	public void setChainedHttpsProxyPortUnparsed(String chainedHttpsProxyPortUnparsed) {
		putUnparsed(CHAINED_HTTPS_PROXY_PORT, chainedHttpsProxyPortUnparsed);
	}
	
	public String getChainedHttpsProxyBypassUnparsed() {
		return getUnparsed(CHAINED_HTTPS_PROXY_BYPASS);
	}

	public void setChainedHttpsProxyBypassUnparsed(String chainedHttpsProxyBypassUnparsed) {
		putUnparsed(CHAINED_HTTPS_PROXY_BYPASS, chainedHttpsProxyBypassUnparsed);
		
	}
	
	public String getChainedHttpProxyActiveUnparsed(){
		return getUnparsed(CHAINED_HTTP_PROXY_ACTIVE);
	}
	
	public void setChainedHttpProxyActiveUnparsed(String chainedHttpProxyActiveUnparsed) {
		putUnparsed(CHAINED_HTTP_PROXY_ACTIVE, chainedHttpProxyActiveUnparsed);
	}
	
	public String getChainedHttpsProxyActiveUnparsed(){
		return getUnparsed(CHAINED_HTTPS_PROXY_ACTIVE);
	}
	
	public void setChainedHttpsProxyActiveUnparsed(String chainedHttpsProxyActiveUnparsed) {
		putUnparsed(CHAINED_HTTPS_PROXY_ACTIVE, chainedHttpsProxyActiveUnparsed);
	}
	
	public String getBasePathUnparsed() {
		return getUnparsed(BASE_PATH);
	}

	public void setBasePathUnparsed(String basePathUnparsed) {
		putUnparsed(BASE_PATH, basePathUnparsed);
	}
	
	public String getNeedSeparateBindUnparsed() {
		return getUnparsed(NEED_SEPARATE_BIND);
	}

	public void setNeedSeparateBindUnparsed(String needSeparateBindUnparsed) {
		putUnparsed(NEED_SEPARATE_BIND, needSeparateBindUnparsed);
	}

	public String getDoApplyStructureUnparsed() {
		return getUnparsed(DO_APPLY_STRUCTURE);
	}

	public void setDoApplyStructureUnparsed(String doApplyStructureUnparsed) {
		putUnparsed(DO_APPLY_STRUCTURE, doApplyStructureUnparsed);
	}

	public String getListenHostParsed(TestExec testExec) {
		return getParsed(LISTEN_HOST, testExec);
	}
	
	public int getListenPortParsed(TestExec testExec) {
		// Integer.parseInt throws NumberFormatException when the resolved text is null or not an
		// integer.
		return Integer.parseInt(getParsed(LISTEN_PORT, testExec));
	}
	
	public String getTargetHostParsed(TestExec testExec) {
		return getParsed(TARGET_HOST, testExec);
	}	

	public int getTargetPortParsed(TestExec testExec) {
		// Unlike the listen port, a null or empty target port yields -1 instead of an exception.
		String val = getParsed(TARGET_PORT, testExec);
		if (val != null && !val.isEmpty()) {
			return Integer.parseInt(val);
		} else {
			return -1;
		}
	}
	
	
	public boolean isUseGatewayParsed(TestExec testExec) {
		// parseBoolean is true only for "true" in any letter case; null or any other text gives
		// false.
		return Boolean.parseBoolean(getParsed(USE_GATEWAY, testExec));
	}
	
	public boolean isHostHeaderPassThroughParsed(TestExec testExec) {
		return Boolean.parseBoolean(getParsed(HOST_HEADER_PASS_THROUGH, testExec));
	}

	public boolean isExpectSSLFromClientsParsed(TestExec testExec) {
		return Boolean.parseBoolean(getParsed(EXPECT_SSL_FROM_CLIENTS, testExec));
	}
	
	public SSLClientAuthType getSSLClientAuthTypeParsed(TestExec testExec) {
		return SSLClientAuthType.getType(getParsed(SSL_CLIENT_AUTH_TYPE, testExec));
	}
	
	public String getClientFacingKeyStoreFileParsed(TestExec testExec) {
		return getParsed(CLIENT_FACING_KEYSTORE_FILE, testExec);
	}	

	public String getClientFacingKeyStorePasswordParsed(TestExec testExec) {
		return getParsed(CLIENT_FACING_KEYSTORE_PASSWORD, testExec);
	}	
	
	public boolean isInitiateSSLToServerParsed(TestExec testExec) {
		return Boolean.parseBoolean(getParsed(INITIATE_SSL_TO_SERVER, testExec));
	}
	
	public String getServerFacingKeyStoreFileParsed(TestExec testExec) {
		return getParsed(SERVER_FACING_KEYSTORE_FILE, testExec);
	}	
	
	public String getServerFacingKeyStorePasswordParsed(TestExec testExec) {
		return getParsed(SERVER_FACING_KEYSTORE_PASSWORD, testExec);
	}

	public String getKeystoreTypeParsed(TestExec testExec) {
		return getParsed(KEYSTORE_TYPE, testExec);
	}	
	
	public String getKeyPasswordParsed(TestExec testExec) {
		return getParsed(KEY_PASSWORD, testExec);
	}	

	public String getAliasParsed(TestExec testExec) {
		return getParsed(ALIAS, testExec);
	}
	
	public String getServerFacingAliasParsed(TestExec testExec) {
		return getParsed(SERVER_FACING_ALIAS, testExec);
	}
	
	public String getChainedHttpProxyHostParsed(TestExec testExec) {
		return getParsed(CHAINED_HTTP_PROXY_HOST, testExec);
	}
	
	public int getChainedHttpProxyPortParsed(TestExec testExec) {
		// Throws NumberFormatException when the resolved text is null, which the constructor
		// stores when Rules has no proxy port, so check isChainedHttpProxyActiveParsed first.
		return Integer.parseInt(getParsed(CHAINED_HTTP_PROXY_PORT, testExec));
	}
	
	public String getChainedHttpProxyBypassParsed(TestExec testExec) {
		return getParsed(CHAINED_HTTP_PROXY_BYPASS, testExec);
	}
	
	public String getChainedHttpsProxyHostParsed(TestExec testExec) {
		return getParsed(CHAINED_HTTPS_PROXY_HOST, testExec);
	}
	
	public int getChainedHttpsProxyPortParsed(TestExec testExec) {
		return Integer.parseInt(getParsed(CHAINED_HTTPS_PROXY_PORT, testExec));
	}
	
	public String getChainedHttpsProxyBypassParsed(TestExec testExec) {
		return getParsed(CHAINED_HTTPS_PROXY_BYPASS, testExec);
	}
	
	public boolean isChainedHttpProxyActiveParsed(TestExec testExec) {
		// Boolean.valueOf is unboxed to the same result parseBoolean would give.
		return Boolean.valueOf(getParsed(CHAINED_HTTP_PROXY_ACTIVE, testExec));
	}

	public boolean isChainedHttpsProxyActiveParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(CHAINED_HTTPS_PROXY_ACTIVE, testExec));
	}
	
	public String getBasePathParsed(TestExec testExec) {
		return getParsed(BASE_PATH, testExec);
	}

	public boolean isNeedSeparateBindParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(NEED_SEPARATE_BIND, testExec));
	}
	
	public boolean isDoApplyStructureParsed(TestExec testExec) {
		return Boolean.valueOf(getParsed(DO_APPLY_STRUCTURE, testExec));
	}
	
}
