/*
 * Holds one HTTP endpoint of a recording setup (host, port, SSL flag and optional keystore), saves
 * it to and restores it from JSON, and validates it. validate() gathers keystore messages when SSL
 * is on and, for target endpoints only, calls validateTarget, which probes the endpoint with a GET
 * through validateTargetUrl. savedHash is shared by serialization and validateTarget: it records
 * the settings at the last probe, so an unchanged endpoint is not probed again.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.CommTrans;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.RecordingConfigComponent;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.common.SSLClientAuthType;
import com.obvelor.util.AESCrypto;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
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

public class HttpEndpointConfig implements Serializable, RecordingConfigComponent {
	@NonNls private static final String HOST = "host";
	@NonNls private static final String PORT = "port";
	@NonNls private static final String USE_SSL = "useSSL";
	@NonNls public static final String SSL_CLIENT_AUTH_TYPE = "sslClientAuthType";
	@NonNls private static final String SSL_CONFIG = "sslConfig";
	@NonNls private static final String HASH = "hash";
	
	/**
	 * Used in validateTargetUrl as both the socket and the connection timeout of the probe, in
	 * milliseconds.
	 */
	private static final int VALIDATION_TIMEOUT = 3000; // 3 seconds

	@NonNls public static final String CLIENT_ALL_HOST = "All";
	@NonNls public static final String ALL_HOST = "*";
	
	private static final Log log = LogFactory.getLog(HttpEndpointConfig.class.getName ());
	
	private String host = "localhost";

	/**
	 * -1 means no port chosen yet; validateTarget treats any value at or below zero as unset.
	 */
	private int port = -1;
	
	private boolean useSSL;
	private String protocol = "http";
	private String protocol_ssl = "https";
	private SSLClientAuthType sslClientAuthType = SSLClientAuthType.NONE;
	private KeystoreConfig keystoreConfig;

	/**
	 * Hash recorded at the last target check; validateTarget skips the check while configHash()
	 * still matches it.
	 */
	private int savedHash;
	private boolean isTarget = false;

	/**
	 * 
	 * @param tgt do we validate? false for listen endpoint configs.
	 */
	public HttpEndpointConfig(boolean tgt) {
		isTarget = tgt;
	}

	public String getProtocol() {
		return protocol;
	}
	public String getProtocol_SSL() {
		return protocol_ssl;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String newHost) {
		host = newHost;
	}

	public int getPort() {
		return port;
	}
	public void setPort(int newPort) {
		port = newPort;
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
	public void setSSLClientAuthType(SSLClientAuthType t) {
		sslClientAuthType = t;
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
	private void setSavedHash(int hash) {
		savedHash = hash;
	}
	
	public boolean isTarget() {
		return isTarget;
	}
	
	/**
	 * Host, port and useSSL are always written. The keystore appears under sslConfig only when
	 * set, because org.json's put drops a key given a null value. The hash is written only when
	 * suppressTransient is false. The client-auth type and the target flag are not written, so
	 * initialize cannot restore them.
	 */
	public JSONObject toJsonObject(boolean suppressTransient) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(HOST, getHost());
		json.put(PORT, getPort());
		json.put(USE_SSL, isUseSSL());
		// full config save
		json.put(SSL_CONFIG, (getKeystoreConfig() == null) ? null : getKeystoreConfig().toJsonObject(suppressTransient));
		if ( ! suppressTransient) {
			json.put(HASH, getSavedHash());			
		}
		return json;
	}
	
	/**
	 * Only keys present in the JSON overwrite fields, so absent ones keep the localhost and -1
	 * defaults. A present sslConfig replaces the keystore with a freshly built one.
	 */
	public void initialize(JSONObject json) throws JSONException {
		if (json == null) return ;
		if (json.has(HOST)) setHost(json.optString(HOST));
		if (json.has(PORT)) setPort(json.optInt(PORT));
		if (json.has(USE_SSL)) setUseSSL(json.optBoolean(USE_SSL));
		if (json.has(SSL_CONFIG)) {
			KeystoreConfig keystore = new KeystoreConfig();
			keystore.initialize(json.optJSONObject(SSL_CONFIG));
			setKeystoreConfig(keystore);
		}
		if (json.has(HASH)) setSavedHash(json.optInt(HASH));
	}

	/**
	 * For a target endpoint whose settings changed since the last check, this can block on a
	 * network GET for up to the probe timeout.
	 */
	public List<VSRecordingValidationMessage> validate() {
		List<VSRecordingValidationMessage> msgs = new ArrayList<VSRecordingValidationMessage>();
		if ((keystoreConfig != null) && isUseSSL()) {
			msgs.addAll(keystoreConfig.validate());
		}
		if (isTarget()) {
			VSRecordingValidationMessage targetMsg = validateTarget();
			if (targetMsg != null) {
				msgs.add(targetMsg);
			}
		}
		return msgs;
	}
	
	/**
	 * Writes the keystore of this endpoint, if SSL is used.
	 * 
	 * @param keystoreDir where to save the keystores to
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 * @throws CertificateException
	 * @throws KeyStoreException
	 * @throws UnrecoverableKeyException
	 */
	public void updateLocalKeystore(File keystoreDir) throws IOException,
			UnrecoverableKeyException, CertificateException,
			NoSuchAlgorithmException, KeyStoreException {
		// Does nothing when SSL is off or no keystore is set.
		if (isUseSSL()) {
			KeystoreConfig ksconfig = getKeystoreConfig();
			if (ksconfig != null) {
				ksconfig.writeKeystoreBytes(keystoreDir);
			}
		}
	}
	
	private VSRecordingValidationMessage validateTarget() {
		// only let errors flow when user has changed something
		if (getSavedHash() == configHash()) {
			return null; // no error
		}
		if ((getHost() == null) || (getPort() <= 0)) {
			// This return is outside the try, so the finally below does not run; the saved hash
			// becomes 0 instead of the current hash, so the warning is not cached.
			setSavedHash(0);
			return new VSRecordingValidationMessage("WARNING", "targetURLValidation", "unspecified targetHost or targetPort");
		}
		try {
			// The host string is parsed first, then port and scheme are overwritten; port 8443
			// with useSSL true gives an https URL to port 8443.
			LisaURL target = new LisaURL(getHost());
			target.setPort(getPort());
			target.setProtocol(useSSL ? protocol_ssl : protocol);
			boolean success = validateTargetUrl(target.toURL(null), VALIDATION_TIMEOUT);
			if (success) {
				return new VSRecordingValidationMessage("INFO", "targetURLValidation", "target validated");				
			} else {
				return new VSRecordingValidationMessage("ERROR", "targetURLValidation", "target failed validation");
			}
		} catch (Exception ioe) {
			return new VSRecordingValidationMessage("ERROR", "targetURLValidation", ioe.toString());			
		} finally {
			// Runs after success, failure or exception, so the next validate() with the same host,
			// port and SSL flag returns no target message.
			setSavedHash(configHash());
		}
	}

	/**
	 * For a null host, port 8080 and no SSL: 17, then 31*17+0=527, then 31*527+8080=24417, then
	 * 31*24417+0=756927.
	 */
	private int configHash() {
		int h = 17;
		h = 31 * h + ((host == null) ? 0 : host.hashCode());
		h = 31 * h + port;
		h = 31 * h + (useSSL ? 1 : 0);
		return h;
	}

	private boolean validateTargetUrl(URL targetUrl, int timeout) throws Exception {
		TestExec ts = TestExec.makeSimpleTestExec();
		// The timeout and any client-certificate settings reach the request as state values on a
		// fresh TestExec, which is then handed to CommTrans.
		ts.setStateValue("lisa.http.timeout.socket", timeout);
		ts.setStateValue("lisa.http.timeout.connection", timeout);
		if (log.isDebugEnabled()) {
			log.debug("setting validateTargetUrl timeout: "+timeout);  //$NON-NLS-1$
		}
		if (isUseSSL()) {
			KeystoreConfig ksConfig = getKeystoreConfig();
			if (ksConfig != null) {
				// Set only when SSL is on and a keystore exists; both passwords go in plain and
				// also AES-encrypted under separate keys.
				ts.setStateValue("ssl.client.cert.path", ksConfig.getLocalFilename()); //$NON-NLS-1$
				ts.setStateValue("ssl.client.cert.pass", ksConfig.getPassword()); //$NON-NLS-1$
				ts.setStateValue("ssl.client.key.pass", ksConfig.getAliasPassword()); //$NON-NLS-1$
				ts.setStateValue("ssl.client.cert.pass.encrypted", AESCrypto.encrypt(ksConfig.getPassword())); //$NON-NLS-1$
				ts.setStateValue("ssl.client.key.pass.encrypted", AESCrypto.encrypt(ksConfig.getAliasPassword())); //$NON-NLS-1$
				ts.setStateValue("ssl.client.alias", ksConfig.getAlias()); //$NON-NLS-1$
				if (log.isDebugEnabled()) {
					log.debug("setting validateTargetUrl clientCertPath: "+ksConfig.getLocalFilename());  //$NON-NLS-1$
					log.debug("setting validateTargetUrl clientCertKeyAlias: "+ksConfig.getAlias()); //$NON-NLS-1$
				}
			}
		}
		CommTrans ct = new CommTrans(ts);
		ct.sendGET(targetUrl);
		int rc = ct.getResponseCodeInt();
		if (log.isDebugEnabled()) {
			log.debug("validating url: " + ct.getThisURL()); //$NON-NLS-1$
			log.debug("validating ms: " + ct.getTimeTook()); //$NON-NLS-1$
			log.debug("validating rc: " + rc); //$NON-NLS-1$
		}
		// Any status from 100 to 399 counts as reachable, so a 302 passes while a 404 or 500
		// fails.
		return (rc >= 100) && (rc < 400);
	}
}
