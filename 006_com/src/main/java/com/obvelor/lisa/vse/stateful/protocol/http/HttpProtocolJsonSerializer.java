/*
 * Converts an HTTP transport protocol configuration to and from LisaJSON. The parent serializer
 * handles the shared part, and this code adds the gateway flag, host header flag, base path,
 * recording endpoint and an optional target endpoint. On read it validates the JSON, lets the
 * parent initialize, then writes each field into cfg. On write it adds these keys to the parent's
 * JSON. SSL sections carry a keystore file name, passwords passed through AESCrypto and optional
 * keystore bytes from KeystoreUtil.
 */
package com.obvelor.lisa.vse.stateful.protocol.http;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.lisa.core.json.LisaJSON;
import com.github.fge.jackson.JsonLoader;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.common.KeystoreUtil;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds references to one configuration, its parent serializer and a TestExec, all set once in the
 * constructor; cfg is read by getJSONConfig and mutated by initFromJSON.
 */
final class HttpProtocolJsonSerializer implements JSONSerializer {

    private static final Logger log = LoggerFactory.getLogger(HttpProtocolJsonSerializer.class);

    @NonNls
    static final String GATEWAY_KEY = "useGateway";
    @NonNls
    static final String HOST_HEADER_KEY = "hostHeaderPassThrough";
    @NonNls
    static final String BASE_PATH_KEY = "basePath";
    @NonNls
    static final String RECORDING_ENDPOINT_KEY = "recordingEndpoint";
    @NonNls
    static final String TARGET_ENDPOINT_KEY = "targetEndpoint";
    @NonNls
    static final String HOST_KEY = "host";
    @NonNls
    static final String PORT_KEY = "port";
    @NonNls
    static final String SSL_CONFIG_KEY = "sslConfig";
    @NonNls
    static final String CLIENT_AUTH_TYPE_KEY = "sslClientAuthType";
    @NonNls
    static final String KEYSTORE_FILE_KEY = "keystoreFile";
    @NonNls
    static final String KEYSTORE_PASSWORD_KEY = "keystorePassword";
    @NonNls
    static final String ALIAS_KEY = "alias";
    @NonNls
    static final String ALIAS_PASSWORD_KEY = "aliasPassword";
    /**
     * Key for the keystore content string produced by KeystoreUtil, which lets a keystore travel
     * inside the JSON rather than only by file name.
     */
    @NonNls
    static final String BYTES_KEY = "bytes";

    /**
     * Resolved by Class.getResource relative to this class's package, so the schema file must sit
     * beside this class on the classpath.
     */
    @NonNls
    private static final String HTTP_TRANSPORT_PROTOCOL_JSON_SCHEMA =
        "HttpTransportProtocolConfigurationSchema.json"; //$NON-NLS-1$

    private HttpTransportProtocolConfiguration cfg;

    private JSONSerializer parent;

    /**
     * Used to resolve property references in parsed values and passed to every KeystoreUtil call.
     */
    private TestExec testExec;

    HttpProtocolJsonSerializer(HttpTransportProtocolConfiguration cfg, JSONSerializer parent, TestExec testExec) {
        this.cfg = cfg;
        this.parent = parent;
        this.testExec = testExec;
    }

    @Override
    public void initFromJSON(LisaJSON config) throws IOException {
        // Validation runs first, so when it throws, neither the parent nor cfg is touched by the
        // rejected JSON.
        try {
            this.validateJSON(config);
            parent.initFromJSON(config);
            this.populateConfigFromJson(config);
        } catch (IOException e) {
            // Only the message is logged; the same IOException is rethrown, and runtime exceptions
            // pass through without logging.
            log.error(e.getMessage());
            throw e;
        }
    }

    @Override
    public LisaJSON getJSONConfig() {
        // The HTTP keys are put onto the parent's JSON object, so any key of the same name from
        // the parent is overwritten.
        LisaJSON config = parent.getJSONConfig();
        this.populateJsonFromConfig(config);
        return config;
    }

    @Override
    public LisaJSON getJSONSchema() throws IOException {
        return parent.getCombinedJSONSchema(this.getSchema());
    }

    private LisaJSON getSchema() throws IOException {
        URL resource = HttpProtocolJsonSerializer.class.getResource(HTTP_TRANSPORT_PROTOCOL_JSON_SCHEMA);

        // try-with-resources closes the reader and the underlying resource stream even when
        // parsing fails.
        try (Reader r = new BufferedReader(new InputStreamReader(resource.openStream()))) {
            return LisaJSON.builder().fromJSON(JsonLoader.fromReader(r)).build();
        }
    }

    private void populateJsonFromConfig(LisaJSON json) {
        // cfg keeps these flags as unparsed strings; Boolean.parseBoolean turns null or anything
        // but "true" (any case) into false, so a value such as "${flag}" is written as false.
        json.put(GATEWAY_KEY, Boolean.parseBoolean(cfg.getUseGatewayUnparsed()));
        json.put(HOST_HEADER_KEY, Boolean.parseBoolean(cfg.getHostHeaderPassThroughUnparsed()));
        json.put(BASE_PATH_KEY, cfg.getBasePathUnparsed());
        json.put(RECORDING_ENDPOINT_KEY, getRecordingEndpointFromConfig());
        // The target section is written only when both target host and port are non-empty;
        // otherwise the key is left out.
        LisaJSON targetJSON = getTargetEndpointFromConfig();
        if (targetJSON != null) {
            json.put(TARGET_ENDPOINT_KEY, getTargetEndpointFromConfig());
        }
    }

    private LisaJSON getRecordingEndpointFromConfig() {
        LisaJSON recordingEndpoint = LisaJSON.builder().build();
        recordingEndpoint.put(HOST_KEY, cfg.getListenHostUnparsed());
        recordingEndpoint.put(PORT_KEY, cfg.getListenPortUnparsed());
        // The sslConfig section appears only when the expect-SSL flag is "true"; on read its
        // presence or absence sets that flag back.
        if (Boolean.valueOf(cfg.getExpectSSLFromClientsUnparsed())) {
            recordingEndpoint.put(SSL_CONFIG_KEY, getRecordingSSLFromConfig());
        }
        return recordingEndpoint;
    }

    private LisaJSON getRecordingSSLFromConfig() {
        LisaJSON recordingSSL = LisaJSON.builder().build();
        recordingSSL.put(CLIENT_AUTH_TYPE_KEY, cfg.getSSLClientAuthTypeUnparsed());
        if (cfg.getClientFacingKeyStoreFileUnparsed() != null) {
            // Only the file name is written, so "/opt/keys/server.jks" becomes "server.jks"; the
            // keystore content travels separately under the bytes key.
            recordingSSL.put(KEYSTORE_FILE_KEY, Paths.get(cfg.getClientFacingKeyStoreFileUnparsed()).getFileName().toString());
        } else {
            recordingSSL.put(KEYSTORE_FILE_KEY, "");
        }
        // Encrypted here with encryptOrEcho and turned back with decryptOrEcho when the JSON is
        // read.
        recordingSSL.put(KEYSTORE_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getClientFacingKeyStorePasswordUnparsed()));
        if (cfg.getClientFacingKeyStoreFileUnparsed() != null) {
            String keystoreBytesString = KeystoreUtil.getInstance().getKeystoreBytes(cfg.getClientFacingKeyStoreFileUnparsed(), testExec);
            if (keystoreBytesString != null) {
                recordingSSL.put(BYTES_KEY, keystoreBytesString);
            }
        }
        recordingSSL.put(ALIAS_KEY, cfg.getAliasUnparsed());
        // The alias password key is filled from the client-facing keystore password value, not
        // from a separate alias password.
        recordingSSL.put(ALIAS_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getClientFacingKeyStorePasswordUnparsed()));
        return recordingSSL;
    }

    private LisaJSON getTargetEndpointFromConfig() {
        // Returning null signals the caller to omit the targetEndpoint key entirely.
        if(StrUtil.isEmpty(cfg.getTargetHostUnparsed()) || StrUtil.isEmpty(cfg.getTargetPortUnparsed())){
            return null;
        }
        LisaJSON targetEndpoint = LisaJSON.builder().build();
        targetEndpoint.put(HOST_KEY, cfg.getTargetHostUnparsed());
        targetEndpoint.put(PORT_KEY, cfg.getTargetPortUnparsed());
        if (Boolean.valueOf(cfg.getInitiateSSLToServerUnparsed())) {
            targetEndpoint.put(SSL_CONFIG_KEY, getTargetSSLFromConfig());
        }
        return targetEndpoint;
    }

    private LisaJSON getTargetSSLFromConfig() {
        LisaJSON targetSSL = LisaJSON.builder().build();
        if (cfg.getServerFacingKeyStoreFileUnparsed() != null) {
            targetSSL.put(KEYSTORE_FILE_KEY, Paths.get(cfg.getServerFacingKeyStoreFileUnparsed()).getFileName().toString());
        } else {
            targetSSL.put(KEYSTORE_FILE_KEY, "");
        }
        targetSSL.put(KEYSTORE_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getServerFacingKeyStorePasswordUnparsed()));
        if (cfg.getServerFacingKeyStoreFileUnparsed() != null) {
            String keystoreByteString = KeystoreUtil.getInstance().getKeystoreBytes(cfg.getServerFacingKeyStoreFileUnparsed(), testExec);
            if (keystoreByteString != null) {
                targetSSL.put(BYTES_KEY, keystoreByteString);
            }
        }
        targetSSL.put(ALIAS_KEY, cfg.getServerFacingAliasUnparsed());
        targetSSL.put(ALIAS_PASSWORD_KEY, AESCrypto.encryptOrEcho(cfg.getServerFacingKeyStorePasswordUnparsed()));
        return targetSSL;
    }

    private void populateConfigFromJson(LisaJSON json) throws IOException {
        // Both endpoints are applied before the top-level strings; each consumeString call pairs a
        // cfg setter with a reset or default method of cfg as its fallback.
        this.setRecordingEndpointFromJson(json.optLisaJSON(RECORDING_ENDPOINT_KEY));
        this.setTargetEndpointFromJson(json.optLisaJSON(TARGET_ENDPOINT_KEY));

        LisaJSON.consumeString(json, BASE_PATH_KEY, value -> cfg.setBasePathUnparsed(value), this.cfg::resetBasePath);
        LisaJSON.consumeString(json, GATEWAY_KEY, value -> cfg.setUseGatewayUnparsed(value), this.cfg::resetUseGateway);
        LisaJSON.consumeString(json, HOST_HEADER_KEY, value -> cfg.setHostHeaderPassThroughUnparsed(value), this.cfg::resetHostHeaderPassThrough);
    }

    private void setRecordingEndpointFromJson(LisaJSON json) throws IOException {
        LisaJSON.consumeString(json, HOST_KEY, value -> cfg.setListenHostUnparsed(value), this.cfg::resetListenHost);
        // A missing port falls back to setSuggestedPort instead of a plain reset.
        LisaJSON.consumeString(json, PORT_KEY, value -> cfg.setListenPortUnparsed(value), this.cfg::setSuggestedPort);
        LisaJSON.consumeLisaJSON(json, SSL_CONFIG_KEY, value -> {
            // The SSL flag is set to "true" before the nested SSL fields are applied.
            cfg.setExpectSSLFromClientsUnparsed("true");
            setRecordingSSLFromJson(value);
        }, () -> this.cfg.setExpectSSLFromClientsUnparsed("false"));
    }

    private void setRecordingSSLFromJson(LisaJSON json) throws IOException {
        // The password and alias are stored before the keystore step because handleSSLFromJson
        // receives them back from cfg in parsed form.
        LisaJSON.consumeString(json, KEYSTORE_PASSWORD_KEY,
            value -> {cfg.setClientFacingKeyStorePasswordUnparsed(AESCrypto.decryptOrEcho(value));},
            this.cfg::resetClientFacingKeyStorePassword);
        LisaJSON.consumeString(json, CLIENT_AUTH_TYPE_KEY, value -> cfg.setSSLClientAuthTypeUnparsed(value), this.cfg::resetSSLClientAuthType);
        LisaJSON.consumeString(json, ALIAS_KEY, value -> cfg.setAliasUnparsed(value), this.cfg::resetAlias);

        String incomingKeystoreName = json.optString(KEYSTORE_FILE_KEY);
        // Bytes default to null so that missing content can be told apart from a string value.
        String incomingBytes = json.optString(BYTES_KEY, null);
        String currentKeystoreName = this.cfg.getClientFacingKeyStoreFileUnparsed();
        // When KeystoreUtil reports the incoming name and bytes already match the current
        // keystore, the existing path in cfg is kept and no keystore handling runs.
        boolean alreadyUpdated = KeystoreUtil.getInstance().isKeystoreUpToDate(incomingKeystoreName, incomingBytes, currentKeystoreName, this.testExec);
        if(!alreadyUpdated) {
            // The alias password comes straight from the JSON, is decrypted, then resolved through
            // testExec; the returned path replaces the stored keystore file value.
            String keystorePath = KeystoreUtil.getInstance().handleSSLFromJson(incomingKeystoreName, this.cfg.getClientFacingKeyStorePasswordParsed(this.testExec), incomingBytes, this.cfg.getAliasParsed(this.testExec), this.testExec.parseInState(AESCrypto.decryptOrEcho(json.optString(ALIAS_PASSWORD_KEY))), this.testExec);
            this.cfg.setClientFacingKeyStoreFileUnparsed(keystorePath);
        }
    }

    private void setTargetEndpointFromJson(LisaJSON json) throws IOException {
        // Target host and port are reset individually when absent, which later makes
        // getTargetEndpointFromConfig omit the section if either ends up empty.
        LisaJSON.consumeString(json, HOST_KEY, value -> cfg.setTargetHostUnparsed(value), this.cfg::resetTargetHost);
        LisaJSON.consumeString(json, PORT_KEY, value -> cfg.setTargetPortUnparsed(value), this.cfg::resetTargetPort);

        LisaJSON.consumeLisaJSON(json, SSL_CONFIG_KEY, value -> {
            cfg.setInitiateSSLToServerUnparsed("true");
            setTargetSSLFromJson(value);
        }, () -> this.cfg.setInitiateSSLToServerUnparsed("false"));
    }

    private void setTargetSSLFromJson(LisaJSON json) throws IOException {
        // Same order as the client-facing case: password and alias are stored first, because the
        // keystore step reads their parsed values from cfg.
        LisaJSON.consumeString(json,  KEYSTORE_PASSWORD_KEY, value -> { cfg.setServerFacingKeyStorePasswordUnparsed(AESCrypto.decryptOrEcho(value));}, this.cfg::resetServerFacingKeyStorePassword);
        LisaJSON.consumeString(json, ALIAS_KEY, value -> cfg.setServerFacingAliasUnparsed(value), this.cfg::resetServerFacingAlias);

        String incomingKeystoreName = json.optString(KEYSTORE_FILE_KEY);
        String incomingBytes = json.optString(BYTES_KEY, null);
        String currentKeystoreName = this.cfg.getServerFacingKeyStoreFileUnparsed();
        // Compares the incoming keystore with the current server-facing keystore file, so an
        // unchanged keystore is not handled again.
        boolean alreadyUpdated = KeystoreUtil.getInstance().isKeystoreUpToDate(incomingKeystoreName, incomingBytes, currentKeystoreName, this.testExec);
        if(!alreadyUpdated) {
            // Uses the server-facing password and alias from cfg, while the alias password is
            // taken from the JSON and decrypted; the resulting path is stored in cfg.
            String keystorePath = KeystoreUtil.getInstance().handleSSLFromJson(incomingKeystoreName, this.cfg.getServerFacingKeyStorePasswordParsed(this.testExec), incomingBytes, this.cfg.getServerFacingAliasParsed(this.testExec), this.testExec.parseInState(AESCrypto.decryptOrEcho(json.optString(ALIAS_PASSWORD_KEY))), this.testExec);
            this.cfg.setServerFacingKeyStoreFileUnparsed(keystorePath);
        }
    }

}
