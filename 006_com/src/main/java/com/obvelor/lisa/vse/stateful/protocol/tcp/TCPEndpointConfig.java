package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.RecordingConfigComponent;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.common.SSLClientAuthType;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class representing the configuration for a TCP Client or TCP Server
 * endpoint.
 * <p>
 * It includes fields such as host, port, SSL usage, and other related
 * properties, and provides methods for accessing and modifying these
 * properties, as well as for serializing and deserializing the configuration.
 */
public class TCPEndpointConfig implements Serializable, RecordingConfigComponent {

	private static final long serialVersionUID = 1L;
	@NonNls
	private static final String HOST = "host";
	@NonNls
	private static final String PORT = "port";
	@NonNls
	private static final String USE_SSL = "useSSL";
	@NonNls
	public static final String SSL_CLIENT_AUTH_TYPE = "sslClientAuthType";
	@NonNls
	private static final String SSL_CONFIG = "sslConfig";
	@NonNls
	private static final String HASH = "hash";
	private static final int VALIDATION_TIMEOUT = 3000;
	@NonNls
	public static final String CLIENT_ALL_HOST = "All";
	@NonNls
	public static final String ALL_HOST = "*";
	private static final Log log = LogFactory.getLog(TCPEndpointConfig.class.getName());

	/**
	 * Port -1 marks a port that was never set.
	 */
	private String host = "localhost";
	private int port = -1;
	private boolean useSSL;
	private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;
	private KeystoreConfig keystoreConfig;
	private int savedHash;
	private boolean isTarget = false;

	/**
	 * Create a TCPEndpointConfig.
	 *
	 * @param isTarget - true if this TCPEndpointConfig represents the target side
	 *            of the configuration.
	 */
	public TCPEndpointConfig(boolean isTarget) {
		this.isTarget = isTarget;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public SSLClientAuthType getSSLClientAuthType() {
		return sslClientAuthType;
	}

	public void setSSLClientAuthType(SSLClientAuthType sslClientAuthType) {
		this.sslClientAuthType = sslClientAuthType;
	}

	public KeystoreConfig getKeystoreConfig() {
		return keystoreConfig;
	}

	public void setKeystoreConfig(KeystoreConfig keystoreConfig) {
		this.keystoreConfig = keystoreConfig;
	}

	public int getSavedHash() {
		return savedHash;
	}

	private void setSavedHash(int savedHash) {
		this.savedHash = savedHash;
	}

	/**
	 * Returns true if this TCPEndpointConfig represents the target side of the
	 * configuration.
	 *
	 * @return boolean
	 */
	public boolean isTarget() {
		return isTarget;
	}

	/**
	 * Serialize this TCPEndpointConfig into a JSONObject.
	 */
	public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(HOST, getHost());
		json.put(PORT, getPort());
		json.put(USE_SSL, isUseSSL());
		// A missing keystore is written as a null value; with org.json that removes the key, so
		// initialize then leaves keystoreConfig untouched.
		json.put(SSL_CONFIG, getKeystoreConfig() == null ? null : getKeystoreConfig().toJsonObject(suppressTransient));

		if (!suppressTransient) {
			// The saved hash is left out when transient data is suppressed, so that output carries
			// no hash and initialize keeps the current savedHash when reading it.
			json.put(HASH, getSavedHash());
		}
		return json;
	}

	/**
	 * Initialize this TCPEndpointConfig from the given JSON object.
	 */
	public void initialize(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}

		if (json.has(HOST)) {
			// Each key is applied only when present, so missing keys keep the current values (host
			// "localhost", port -1 on a fresh instance).
			setHost(json.optString(HOST));
		}
		if (json.has(PORT)) {
			setPort(json.optInt(PORT));
		}
		if (json.has(USE_SSL)) {
			setUseSSL(json.optBoolean(USE_SSL));
		}
		// A present key with a non-object value still replaces the keystore with a new
		// KeystoreConfig initialized from null.
		if (json.has(SSL_CONFIG)) {
			KeystoreConfig keystore = new KeystoreConfig();
			keystore.initialize(json.optJSONObject(SSL_CONFIG));
			setKeystoreConfig(keystore);
		}
		if (json.has(HASH)) {
			setSavedHash(json.optInt(HASH));
		}
	}

	/**
	 * Validate the keystore configuration of this endpoint when SSL is used.
	 */
	public List<VSRecordingValidationMessage> validate() {
		List<VSRecordingValidationMessage> msgs = new ArrayList<>();
		// Keystore problems are only reported while SSL is on; an SSL endpoint with no keystore
		// yields no messages.
		if (keystoreConfig != null && isUseSSL()) {
			msgs.addAll(keystoreConfig.validate());
		}
		return msgs;
	}

	/** Write the keystore bytes into the given directory when SSL is used. */
	public void updateLocalKeystore(File keystoreDir) throws IOException, UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
		// Nothing is written unless SSL is on and a keystore is configured.
		if (isUseSSL()) {
			KeystoreConfig ksconfig = getKeystoreConfig();
			if (ksconfig != null) {
				ksconfig.writeKeystoreBytes(keystoreDir);
			}
		}
	}

}
