/*
 * Configuration of an HTTP gateway recording: a recording (listening) endpoint, a target endpoint
 * and the allowModifyHostHeader flag. getConfigProperties serializes both endpoints to JSON, and
 * initConfig rebuilds them. The recording endpoint is built as a non-target and the target
 * endpoint as a target, so only the target is probed during validation. Validation, keystore
 * writing and listen-port suggestion delegate to the endpoints, and doMerger rebuilds the whole
 * configuration from a live HttpProtocolHandler.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.ListenPortSuggest;
import com.obvelor.lisa.vse.LocalPortUsage;
import com.obvelor.lisa.vse.RecordingSupportsSSL;
import com.obvelor.lisa.vse.TargetValidation;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingValidationMessage;
import com.obvelor.lisa.vse.recording.TransportProtocolConfigMerger;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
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

public class HttpGatewayProtocolConfig extends TransportProtocolConfig implements TargetValidation, LocalPortUsage, ListenPortSuggest, RecordingSupportsSSL, TransportProtocolConfigMerger {
	private static final long serialVersionUID = -5307337490283958430L;
    @NonNls public static final String PROTOCOL_NAME = "HTTP_GATEWAY"; //$NON-NLS-1$
    @NonNls public static final String PROTOCOL_VERSION = "1.0"; //$NON-NLS-1$

    @NonNls private static final String RECORDING_ENDPOINT = "recordingEndpoint"; //$NON-NLS-1$
    @NonNls private static final String TARGET_ENDPOINT = "targetEndpoint"; //$NON-NLS-1$
    @NonNls private static final String ALLOW_MODIFY_HOST_HEADER = "allowModifyHostHeader"; //$NON-NLS-1$

    private static final Log log = LogFactory.getLog(HttpGatewayProtocolConfig.class.getName ());

	private boolean allowModifyHostHeader;
	private HttpEndpointConfig recordingEndpoint;
	private HttpEndpointConfig targetEndpoint;
	
	private int validatedHashcode;

	public HttpGatewayProtocolConfig() {
        setProtocolId(PROTOCOL_NAME);
        setProtocolVersion(PROTOCOL_VERSION);
	}
	
	public boolean isAllowModifyHostHeader() {
		return allowModifyHostHeader;
	}
	
	public void setAllowModifyHostHeader(boolean allowModifyHostHeader) {
		this.allowModifyHostHeader = allowModifyHostHeader;
	}
	

	public HttpEndpointConfig getRecordingEndpoint() {
		return recordingEndpoint;
	}
	
	public void setRecordingEndpoint(HttpEndpointConfig recEnd) {
		recordingEndpoint = recEnd;
	}
	
	
	public HttpEndpointConfig getTargetEndpoint() {
		return targetEndpoint;
	}
	
	public void setTargetEndpoint(HttpEndpointConfig tgtEnd) {
		targetEndpoint = tgtEnd;
	}
	
	@Override
	public boolean isRecordable() {
		// Needs a protocol id, a target with a non-empty host and a positive port, and a recording
		// endpoint with a positive port. The recording host is not checked, and an endpoint still
		// at the default port -1 fails.
		return StrUtil.isNotEmpty(getProtocolId())
		&& ((targetEndpoint != null) && StrUtil.isNotEmpty(targetEndpoint.getHost()) && (targetEndpoint.getPort() > 0))
		&& ((recordingEndpoint != null) && (recordingEndpoint.getPort() > 0));
	}

    @Override
	public String getResource()
    {
        // A missing endpoint shows as an empty host and port -1; listen localhost:8001 and target
        // svc:80 give "HTTP_GATEWAY: localhost:8001 -> svc:80".
        String listenHost = (recordingEndpoint == null) ? "" : recordingEndpoint.getHost();
        int listenPort = (recordingEndpoint == null) ? -1 : recordingEndpoint.getPort();
        String targetHost = (targetEndpoint == null) ? "" : targetEndpoint.getHost();
        int targetPort = (targetEndpoint == null) ? -1 : targetEndpoint.getPort();
        return getProtocolId() + ": " + listenHost + ":" + listenPort + " -> " + targetHost + ":" + targetPort; //$NON-NLS-1$
    }

	@Override
	protected JSONObject getConfigProperties(boolean suppressTransient, String exportVersion) throws JSONException {
		JSONObject json = new JSONObject();
		// putOpt skips null values, so an absent endpoint's key is left out rather than written as
		// null. suppressTransient is passed through, so endpoint hashes are also omitted when it
		// is true.
		json.put(ALLOW_MODIFY_HOST_HEADER, allowModifyHostHeader)
			.putOpt(RECORDING_ENDPOINT, (recordingEndpoint == null) ? null : recordingEndpoint.toJsonObject(suppressTransient))
			.putOpt(TARGET_ENDPOINT, (targetEndpoint == null) ? null : targetEndpoint.toJsonObject(suppressTransient));
		return json;
	}

	@Override
    public void initConfig(JSONObject json, VSRecordingDetails details) throws JSONException {
		// Keys that are absent or not JSON objects leave the current endpoints in place; each
		// present object builds a fresh endpoint that replaces the old one.
		if (json == null) return ;
		if (json.has(ALLOW_MODIFY_HOST_HEADER)) setAllowModifyHostHeader(json.optBoolean(ALLOW_MODIFY_HOST_HEADER));
		if (json.has(RECORDING_ENDPOINT)) {
			JSONObject jsonObj = json.optJSONObject(RECORDING_ENDPOINT);
			if (jsonObj != null) {
				HttpEndpointConfig recPt = new HttpEndpointConfig(false);
				recPt.initialize(jsonObj);
				setRecordingEndpoint(recPt);
			}
		}
		if (json.has(TARGET_ENDPOINT)) {
			JSONObject jsonObj = json.optJSONObject(TARGET_ENDPOINT);
			if (jsonObj != null) {
				HttpEndpointConfig recPt = new HttpEndpointConfig(true);
				recPt.initialize(jsonObj);
				setTargetEndpoint(recPt);
			}
		}
	}

	/**
	 * Equality covers only the host-header flag and the two endpoints, not the protocol id,
	 * version or validatedHashcode; hashCode uses the same fields so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;

		HttpGatewayProtocolConfig that = (HttpGatewayProtocolConfig)o;

		if (allowModifyHostHeader != that.allowModifyHostHeader) return false;
		if (recordingEndpoint != null ? !recordingEndpoint.equals(that.recordingEndpoint) : that.recordingEndpoint != null) return false;
		if (targetEndpoint != null ? !targetEndpoint.equals(that.targetEndpoint) : that.targetEndpoint != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// With the flag true and both endpoints null: Boolean gives 1231, then 31*1231=38161, then
		// 31*38161=1182991.
		int result = ((Boolean)allowModifyHostHeader).hashCode();
		result = 31 * result + (recordingEndpoint != null ? recordingEndpoint.hashCode() : 0);
		result = 31 * result + (targetEndpoint != null ? targetEndpoint.hashCode() : 0);
		return result;
	}

	/**
	 * @return the validation messages of the target and recording endpoints
	 */
	@Override
	public List<VSRecordingValidationMessage> validateTarget() {
		// Target messages come first. The recording endpoint, built as a non-target, adds only
		// keystore messages, and only when it uses SSL. The target check may send a GET and wait
		// up to its timeout.
		List<VSRecordingValidationMessage> msgs = new ArrayList<VSRecordingValidationMessage>();
		if (targetEndpoint != null) {
			msgs.addAll(targetEndpoint.validate());
		}
		if (recordingEndpoint != null) {
			msgs.addAll(recordingEndpoint.validate());			
		}
		return msgs;
	}

	@Override
    public void updateLocalKeystores(File keystoreDir) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
		// The recording keystore is written before the target one, so an exception from the first
		// stops the second.
		HttpEndpointConfig rec = getRecordingEndpoint();
		if (rec != null){
			rec.updateLocalKeystore(keystoreDir);
		}
		HttpEndpointConfig tgt = getTargetEndpoint();
		if (tgt != null) {
			tgt.updateLocalKeystore(keystoreDir);
		}
	}

	@Override
	public int getSuggestedListenPort() {
		// Returns 0 when no recording endpoint exists, and -1 when one exists with no port set.
		return (recordingEndpoint == null) ? 0 : recordingEndpoint.getPort();
	}
	
	@Override
    public void setSuggestedListenPort(int port) {
		// Creates a non-target recording endpoint on demand, starting with host localhost and SSL
		// off.
		if (recordingEndpoint == null) {
			recordingEndpoint = new HttpEndpointConfig(false);
		}
		recordingEndpoint.setPort(port);
	}

	@Override
	public List<Integer> getLocalPortsUsed() {
		List<Integer> used = new ArrayList<Integer>();
		// Holds at most one port and only a positive one; a port of 0 or -1 yields an empty list.
		if (getSuggestedListenPort() > 0) {
			used.add(getSuggestedListenPort());
		}
		return used;
	}


	@Override
	public void doMerger(TransportProtocol transportProtocol, VSRecordingDetails details) {
		// Other protocol types are ignored and leave this configuration untouched.
		if (transportProtocol == null) return;
		if (! (transportProtocol instanceof HttpProtocolHandler)) return;
		
		mergeToTransportProtocolConfig(this, transportProtocol);

		HttpProtocolHandler protocolHandler = (HttpProtocolHandler)transportProtocol;
		
		// new Boolean(String) is true only for "true" in any letter case and false for null or any
		// other text; the same rule decides the SSL branches below.
		setAllowModifyHostHeader(new Boolean(protocolHandler.getConfig().getHostHeaderPassThroughUnparsed()));
		HttpEndpointConfig recPt = new HttpEndpointConfig(false);
		// Integer.parseInt throws NumberFormatException on a missing or non-numeric port. The
		// recording endpoint is set before the target port is parsed, so a bad target port leaves
		// a new recording endpoint beside the old target.
		recPt.setPort(Integer.parseInt(protocolHandler.getConfig().getListenPortUnparsed()));
		recPt.setUseSSL(new Boolean(protocolHandler.getConfig().getExpectSSLFromClientsUnparsed()));
		if (new Boolean(protocolHandler.getConfig().getExpectSSLFromClientsUnparsed())){
			recPt.setUseSSL(true);
			KeystoreConfig keystore = new KeystoreConfig();
			keystore.setFilename(protocolHandler.getConfig().getServerFacingKeyStoreFileUnparsed());
			try {
				// An encryption failure is only logged, leaving the keystore with a filename but
				// no password.
				keystore.setKeystorePassword(AESCrypto.encrypt(protocolHandler.getConfig().getClientFacingKeyStorePasswordUnparsed()));
			}
			catch(Exception e){
				log.error("Unable to encrypt value.",e );    //$NON-NLS-1$
			}
			recPt.setKeystoreConfig(keystore);	
		}
		setRecordingEndpoint(recPt);

		// Built as a target, so later validation probes this host and port.
		HttpEndpointConfig targetPt = new HttpEndpointConfig(true);
		targetPt.setPort(Integer.parseInt(protocolHandler.getConfig().getTargetPortUnparsed()));
		targetPt.setHost(protocolHandler.getConfig().getTargetHostUnparsed());
		targetPt.setUseSSL(new Boolean(protocolHandler.getConfig().getInitiateSSLToServerUnparsed()));
		if (new Boolean(protocolHandler.getConfig().getInitiateSSLToServerUnparsed())){
			targetPt.setUseSSL(true);
			KeystoreConfig keystore = new KeystoreConfig();
			keystore.setFilename(protocolHandler.getConfig().getClientFacingKeyStoreFileUnparsed());
			try {
				keystore.setKeystorePassword(AESCrypto.encrypt(protocolHandler.getConfig().getServerFacingKeyStorePasswordUnparsed()));
			}
			catch(Exception e){
				log.error("Unable to encrypt value.",e );    //$NON-NLS-1$
			}
			targetPt.setKeystoreConfig(keystore);	
		}
		setTargetEndpoint(targetPt);

	}    
}
