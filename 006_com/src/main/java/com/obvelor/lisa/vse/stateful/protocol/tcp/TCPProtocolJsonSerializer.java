/*
 * Converts the TCP protocol handler's settings to and from a JSON document that holds a
 * recordingEndpoint object and a targetEndpoint object. Reading runs validateJSON, then the parent
 * serializer, then this class's own fields, which are written into the shared configuration object
 * and into the handler's request and response delimiters. Writing starts from the parent's JSON
 * and adds both endpoints, each with host, port, delimiter and, when enabled, encoding and SSL
 * settings. The schema returned is the parent's schema combined with a JSON schema resource
 * bundled next to this class.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.common.KeystoreUtil;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.IdentifiableTCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.util.AESCrypto;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TCPProtocolJsonSerializer implements JSONSerializer {

	private static final Logger log = LoggerFactory.getLogger(TCPProtocolJsonSerializer.class);
	@NonNls
	static final String RECORDING_ENDPOINT_KEY = "recordingEndpoint";
	@NonNls
	static final String TARGET_ENDPOINT_KEY = "targetEndpoint";
	@NonNls
	static final String HOST_KEY = "host";
	@NonNls
	static final String PORT_KEY = "port";
	@NonNls
	static final String ENCODING_KEY = "encoding";
	@NonNls
	static final String DELIMITER_KEY = "delimiter";
	@NonNls
	static final String CUSTOM_FIELD_KEY = "customField";
	@NonNls
	static final String SSL_CONFIG_KEY = "sslConfig";
	@NonNls
	static final String KEYSTORE_FILE_KEY = "keystoreFile";
	@NonNls
	static final String KEYSTORE_PASSWORD_KEY = "keystorePassword";
	@NonNls
	static final String ALIAS_KEY = "alias";
	@NonNls
	static final String ALIAS_PASSWORD_KEY = "aliasPassword";
	@NonNls
	static final String BYTES_KEY = "bytes";

	@NonNls
	private static final String TCP_TRANSPORT_PROTOCOL_JSON_SCHEMA = "TCPTransportProtocolConfigurationSchema.json";
	
	
	private TCPProtocolHandler handler;
	private TCPTransportProtocolConfiguration cfg;
	private JSONSerializer parent;
	private TestExec testExec;
	
	/**
	 * cfg is fetched once here, so every read and write in this class goes to the config object
	 * the handler returned at construction.
	 */
	TCPProtocolJsonSerializer(TCPProtocolHandler handler, JSONSerializer parent, TestExec testExec) {
		this.handler = handler;
		this.cfg = handler.getConfig();
		this.parent = parent;
		this.testExec = testExec;
	}

	@Override
	public void initFromJSON(LisaJSON config) throws IOException {
		// An IOException from any step is logged and rethrown, but steps that already finished,
		// such as the parent's import, stay applied.
		try {
			validateJSON(config);
			parent.initFromJSON(config);
			populateConfigFromJson(config);
		} catch (IOException e) {
			log.error(e.getMessage());
			throw e;
		}
	}

	@Override
	public LisaJSON getJSONConfig() {
		LisaJSON config = parent.getJSONConfig();
		populateJsonFromConfig(config);
		return config;
	}
	
	@Override
	public LisaJSON getJSONSchema() throws IOException {
		return parent.getCombinedJSONSchema(getSchema());
	}
	
	private LisaJSON getSchema() throws IOException {
		// getResource resolves the name relative to this class's package, and try-with-resources
		// closes the stream once the JSON is built.
		URL resource = TCPProtocolJsonSerializer.class.getResource(TCP_TRANSPORT_PROTOCOL_JSON_SCHEMA);
		try (Reader r = new BufferedReader(new InputStreamReader(resource.openStream()))) {
			return LisaJSON.builder().fromJSON(JsonLoader.fromReader(r)).build();
		}
	}

	private void populateJsonFromConfig(LisaJSON json){
		json.put(RECORDING_ENDPOINT_KEY, getRecordingEndpointFromConfig());
		json.put(TARGET_ENDPOINT_KEY, getTargetEndpointFromConfig());
	}
	
	/**
	 * Encoding and sslConfig are written only when their flag string is "true" in any case, since
	 * Boolean.valueOf returns false for null, "yes" or "1". The reader treats a missing key as
	 * flag false, so the output reads back the same way.
	 */
	private LisaJSON getRecordingEndpointFromConfig(){
		LisaJSON recordingEndpoint = LisaJSON.builder().build();
		recordingEndpoint.put(HOST_KEY, cfg.getListenHostUnparsed());
		recordingEndpoint.put(PORT_KEY, cfg.getListenPortUnparsed());
		LisaJSON delimiter = getDelimiterFromConfig(handler.getRequestDelimiter());
		recordingEndpoint.put(DELIMITER_KEY, delimiter);
		
		if (Boolean.valueOf(cfg.getTreatRequestAsTextUnparsed())) {
			recordingEndpoint.put(ENCODING_KEY, cfg.getRequestCharset().name());
		}
		
		if (Boolean.valueOf(cfg.getUseSslToClientUnparsed())) {
			recordingEndpoint.put(SSL_CONFIG_KEY, getSSLFromConfig());
		}
		return recordingEndpoint;
	}
	
	/**
	 * IdentifiableTCPDelimiter maps the delimiter object to a JSON form that names its kind, which
	 * getDelimiter turns back into a delimiter on import.
	 */
	private static LisaJSON getDelimiterFromConfig(TCPDelimiter delimiter) {
		IdentifiableTCPDelimiter idDelim = IdentifiableTCPDelimiter.getFor(delimiter);
		return idDelim.getIdentifiableJSON();
	}
		
	private LisaJSON getTargetEndpointFromConfig(){
		LisaJSON targetEndpoint = LisaJSON.builder().build();
		targetEndpoint.put(HOST_KEY, cfg.getTargetHostUnparsed());
		targetEndpoint.put(PORT_KEY, cfg.getTargetPortUnparsed());
		
		LisaJSON delimiter = getDelimiterFromConfig(handler.getResponseDelimiter());
		targetEndpoint.put(DELIMITER_KEY, delimiter);
		
		if (Boolean.valueOf(cfg.getTreatResponseAsTextUnparsed())) {
			targetEndpoint.put(ENCODING_KEY, cfg.getResponseCharset().name());
		}
				
		if (Boolean.valueOf(cfg.getUseSslToServerUnparsed())) {
			targetEndpoint.put(SSL_CONFIG_KEY, getSSLFromConfig());
		}
		return targetEndpoint;
	}

	/**
	 * Both endpoints build this from the same keystore fields in cfg, so when SSL is on for both
	 * sides they carry the same keystore data.
	 */
	private LisaJSON getSSLFromConfig() {
		LisaJSON sslConfig = LisaJSON.builder().build();
		// Only the last path part is exported, so "/opt/certs/server.jks" becomes "server.jks";
		// the keystore content, if KeystoreUtil supplies it, goes under the bytes key.
		sslConfig.put(KEYSTORE_FILE_KEY, Paths.get(cfg.getKeystoreFileUnparsed()).getFileName().toString());
		sslConfig.put(KEYSTORE_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getKeystorePasswordUnparsed()));
		if(cfg.getKeystoreFileUnparsed() != null){
			String keystoreBytes = KeystoreUtil.getInstance().getKeystoreBytes(cfg.getKeystoreFileUnparsed(), testExec);
			if(keystoreBytes != null){
				sslConfig.put(BYTES_KEY, keystoreBytes);
			}
		}
		sslConfig.put(ALIAS_KEY, cfg.getAliasUnparsed());
		sslConfig.put(ALIAS_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getKeystorePasswordUnparsed()));
		return sslConfig;
	}
			
	/**
	 * Recording is applied before target, and both write the same keystore, password and alias
	 * fields, so when both carry sslConfig the target's values are the ones left.
	 */
	private void populateConfigFromJson(LisaJSON json) throws IOException {
		setRecordingEndpointFromJson(json.optLisaJSON(RECORDING_ENDPOINT_KEY));
		setTargetEndpointFromJson(json.optLisaJSON(TARGET_ENDPOINT_KEY));

	}

	/**
	 * In each consume call the second callback runs when the key gives no value, and it restores
	 * the default, so an absent key clears earlier settings instead of keeping them.
	 */
	private void setRecordingEndpointFromJson(LisaJSON json) throws IOException {
		LisaJSON.consumeString(json, HOST_KEY, cfg::setListenHostUnparsed, cfg::resetListenHost);
		LisaJSON.consumeString(json, PORT_KEY, cfg::setListenPortUnparsed, cfg::resetListenPort);
		// A present encoding also switches text mode on, and a missing one resets the charset and
		// switches it off. The text flag is never read from the JSON itself.
		LisaJSON.consumeString(json, ENCODING_KEY, value -> {
			cfg.setRequestCharset(value);
			cfg.setTreatRequestAsTextUnparsed("true");
		}, () -> {
			cfg.resetRequestCharset();
			cfg.setTreatRequestAsTextUnparsed("false");
		});
		// The presence of an sslConfig object alone enables client-side SSL; its contents are
		// applied by setSSLFromJson.
		LisaJSON.consumeLisaJSON(json, SSL_CONFIG_KEY, value -> {
			cfg.setUseSslToClientUnparsed("true");
			setSSLFromJson(value);
		}, () -> cfg.setUseSslToClientUnparsed("false"));
		LisaJSON.consumeLisaJSON(json, DELIMITER_KEY, value -> {
			LisaJSON val = value;
			// A null or empty delimiter object clears the request delimiter; any other object must
			// resolve through IdentifiableTCPDelimiter.
			if (val == null || val.names() == null || val.names().length() == 0) {
				handler.setRequestDelimiter(null);
			} else {
				handler.setRequestDelimiter(getDelimiter(val));				
			}
		},
		() -> handler.setRequestDelimiter(null));
	}

	private void setSSLFromJson(LisaJSON json) throws IOException {
		// Password and alias are stored before the keystore step because handleSSLFromJson reads
		// them back from cfg in parsed form.
		LisaJSON.consumeString(json, KEYSTORE_PASSWORD_KEY, value -> {cfg.setKeystorePasswordUnparsed(AESCrypto.decryptOrEcho(value));}, cfg::resetKeystorePassword);
		LisaJSON.consumeString(json, ALIAS_KEY, cfg::setAliasUnparsed, cfg::resetAlias);
		
		String incomingKeystoreName = json.optString(KEYSTORE_FILE_KEY);
		String incomingBytes = json.optString(BYTES_KEY, null);
		String currentKeystoreName = cfg.getKeystoreFileUnparsed();

		// KeystoreUtil compares the incoming name and bytes with the keystore file already
		// configured. Only when they differ is the keystore handled again and the path it returns
		// stored as the new keystore file.
		boolean alreadyUpdated = KeystoreUtil.getInstance().isKeystoreUpToDate(incomingKeystoreName, incomingBytes, currentKeystoreName, testExec);
		if(!alreadyUpdated){
			String keystorePath = KeystoreUtil.getInstance().handleSSLFromJson(incomingKeystoreName, cfg.getKeystorePasswordParsed(testExec), incomingBytes, cfg.getAliasParsed(testExec), testExec.parseInState(AESCrypto.decryptOrEcho(json.optString(ALIAS_PASSWORD_KEY))), testExec);
			cfg.setKeystoreFileUnparsed(keystorePath);
		}
	}

	private void setTargetEndpointFromJson(LisaJSON json) throws IOException {
		LisaJSON.consumeString(json, HOST_KEY, cfg::setTargetHostUnparsed, cfg::resetTargetHost);
		LisaJSON.consumeString(json, PORT_KEY, cfg::setTargetPortUnparsed, cfg::resetTargetPort);
		// Same rule as on the recording side: encoding present means text mode with that charset,
		// absent means binary and the default charset.
		LisaJSON.consumeString(json, ENCODING_KEY, value -> {
			cfg.setTreatResponseAsTextUnparsed("true");
			cfg.setResponseCharset(value);
		}, () -> {
			cfg.setTreatResponseAsTextUnparsed("false");
			cfg.resetResponseCharset();
		});
		LisaJSON.consumeLisaJSON(json, SSL_CONFIG_KEY, value -> {
			cfg.setUseSslToServerUnparsed("true");
			setSSLFromJson(value);
		}, () -> cfg.setUseSslToServerUnparsed("false"));
		// An empty delimiter object clears the response delimiter.
		LisaJSON.consumeLisaJSON(json, DELIMITER_KEY, value -> {
			LisaJSON val = value;
			if (val.names() == null || val.names().length() == 0) {
				handler.setResponseDelimiter(null);
			} else {
				handler.setResponseDelimiter(getDelimiter(val));				
			}
		},
		() -> handler.setResponseDelimiter(null));
	}
	
	private static TCPDelimiter getDelimiter(LisaJSON json) throws IOException {
		IdentifiableTCPDelimiter idDelim = IdentifiableTCPDelimiter.getFor(json);
		return idDelim.getDelimiter();
	}
}
