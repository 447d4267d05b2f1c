/*
 * Holds the settings for recording and replaying a TCP connection, and moves them in and out of
 * JSON and a live TCP protocol handler. The settings are a listen (recording) endpoint, a target
 * endpoint, request and response charsets, request and response delimiter class names with an
 * extra data string for each, and two auto-detect flags. getConfigProperties writes them under the
 * key constants below. initConfig reads the same keys back and builds delimiter objects by
 * reflection. doMerger copies values from a TCPProtocolHandler. Problems are added as ERROR
 * messages to a VSRecordingDetails rather than thrown, except a bad port string in doMerger.
 */
package com.obvelor.lisa.vse.stateful.protocol.tcp;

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
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.SupportsCustomField;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides holding settings, the class exposes the listen port for suggestion and port-usage
 * checks, checks both endpoints, and refreshes their keystores.
 */
public class TCPProtocolConfig extends TransportProtocolConfig implements TargetValidation,
        LocalPortUsage, ListenPortSuggest, RecordingSupportsSSL, TransportProtocolConfigMerger {
    private static final long serialVersionUID = 1L;

    @NonNls
    public static final String PROTOCOL_NAME = "TCP";
    @NonNls
    public static final String PROTOCOL_VERSION = "1.0";

    /**
     * These key names are shared by getConfigProperties and initConfig, so renaming one breaks
     * reading JSON that was written earlier.
     */
    @NonNls
    public static final String RECORDING_ENDPOINT = "recordingEndpoint";
    @NonNls
    public static final String TARGET_ENDPOINT = "targetEndpoint";

    @NonNls
    public static final String REQUEST_ENCODING = "requestEncoding";
    @NonNls
    public static final String RESPONSE_ENCODING = "responseEncoding";

    @NonNls
    public static final String REQUEST_DELIMITER = "requestDelimiter";
    @NonNls
    public static final String REQUEST_DELIMITER_DATA = "extraFieldRequestDelimiter";
    @NonNls
    public static final String RESPONSE_DELIMITER = "responseDelimiter";
    @NonNls
    public static final String RESPONSE_DELIMITER_DATA = "extraFieldResponseDelimiter";
    /**
     * Every error message this class adds uses this category, including charset errors that have
     * nothing to do with delimiters.
     */
    @NonNls
    public static final String TCP_DELIMITER_CATEGORY = "tcpDelimiterError";
    
    @NonNls
    public static final String DELIMITER_REQUEST_AUTO_DETECT = "requestDelimiterAutoDetect";
    @NonNls
    public static final String DELIMITER_RESPONSE_AUTO_DETECT = "responseDelimiterAutoDetect";


    private TCPEndpointConfig recordingEndpoint;
    private TCPEndpointConfig targetEndpoint;
    private String requestEncoding;
    private String responseEncoding;

    /**
     * Holds the fully qualified class name of a TCPDelimiter implementation, which
     * generateDelimiter loads.
     */
    private String requestDelimiter;
    /**
     * Transient, so it comes back null after Java deserialization and stays null until initConfig
     * builds it again; doMerger never sets it.
     */
    private transient TCPDelimiter requestDelimiterInstance;
    /**
     * Free-form text passed to the request delimiter's configure method; its format is up to that
     * delimiter class.
     */
    private String requestDelimiterData;

    private String responseDelimiter;
    private transient TCPDelimiter responseDelimiterInstance;
    private String responseDelimiterData;
    
    private boolean requestDelimiterAutoDetect;
    private boolean responseDelimiterAutoDetect;

    /**
     * Sets the protocol id so that isRecordable's non-empty id check passes and getResource starts
     * with "TCP".
     */
    public TCPProtocolConfig() {
        setProtocolId(PROTOCOL_NAME);
        setProtocolVersion(PROTOCOL_VERSION);
    }

    public TCPEndpointConfig getRecordingEndpoint() {
        return recordingEndpoint;
    }

    /**
     * @param recordingEndpoint the recordingEndpoint to set
     */
    public void setRecordingEndpoint(TCPEndpointConfig recordingEndpoint) {
        this.recordingEndpoint = recordingEndpoint;
    }

    /**
     * @return the targetEndpoint
     */
    public TCPEndpointConfig getTargetEndpoint() {
        return targetEndpoint;
    }

    /**
     * @param targetEndpoint the targetEndpoint to set
     */
    public void setTargetEndpoint(TCPEndpointConfig targetEndpoint) {
        this.targetEndpoint = targetEndpoint;
    }

    public String getRequestEncoding() {
        return requestEncoding;
    }

    public void setRequestEncoding(String encoding) {
        this.requestEncoding = encoding;
    }

    public String getResponseEncoding() {
        return responseEncoding;
    }

    public void setResponseEncoding(String encoding) {
        this.responseEncoding = encoding;
    }

    /**
     * @return the requestDelimiter
     */
    public String getRequestDelimiter() {
        return requestDelimiter;
    }

    /**
     * @return request extra field
     */
    public String getRequestDelimiterData() {
        return requestDelimiterData;
    }

    public void setRequestDelimiterData(String data) {
        this.requestDelimiterData = data;
    }

    /**
     * @param delimiter the requestDelimiter to set
     */
    public void setRequestDelimiter(String delimiter) {
        this.requestDelimiter = delimiter;
    }

    /**
     * @return the responseDelimiter
     */
    public String getResponseDelimiter() {
        return responseDelimiter;
    }

    /**
     * @param delimiter the responseDelimiter to set
     */
    public void setResponseDelimiter(String delimiter) {
        this.responseDelimiter = delimiter;
    }

    /**
     * @return response extra field
     */
    public String getResponseDelimiterData() {
        return responseDelimiterData;
    }

    public void setResponseDelimiterData(String data) {
        this.responseDelimiterData = data;
    }

    /**
     * @return the requestDelimiterAutoDetect
     */
    public boolean isRequestDelimiterAutoDetect() {
        return requestDelimiterAutoDetect;
    }

    /**
     * @param requestDelimiterAutoDetect the requestDelimiterAutoDetect to set
     */
    public void setRequestDelimiterAutoDetect(boolean requestDelimiterAutoDetect) {
        this.requestDelimiterAutoDetect = requestDelimiterAutoDetect;
    }

    /**
     * @return the responseDelimiterAutoDetect
     */
    public boolean isResponseDelimiterAutoDetect() {
        return responseDelimiterAutoDetect;
    }

    /**
     * @param responseDelimiterAutoDetect the responseDelimiterAutoDetect to set
     */
    public void setResponseDelimiterAutoDetect(boolean responseDelimiterAutoDetect) {
        this.responseDelimiterAutoDetect = responseDelimiterAutoDetect;
    }

    /**
     * Needs a target with a non-empty host and a port above zero, and a recording endpoint with a
     * port above zero; the recording host is not checked. For example, target "h":0 gives false
     * even with a valid listen port.
     */
    public boolean isRecordable() {
        return StrUtil.isNotEmpty(getProtocolId()) && targetEndpoint != null
                && (StrUtil.isNotEmpty(targetEndpoint.getHost()) && targetEndpoint.getPort()>0) && recordingEndpoint != null
                && recordingEndpoint.getPort() > 0;
    }

    @Override
    public String getResource() {
        // Missing endpoints show as an empty host and port -1, so with neither endpoint set the
        // result is "TCP: :-1 -> :-1".
        String listenHost = recordingEndpoint==null ? "" : recordingEndpoint.getHost();
        int listenPort = recordingEndpoint==null ? -1 : recordingEndpoint.getPort();
        String targetHost = targetEndpoint==null ? "" : targetEndpoint.getHost();
        int targetPort = targetEndpoint==null ? -1 : targetEndpoint.getPort();
        return getProtocolId()+": "+listenHost+":"+listenPort +" -> "+targetHost+":"+targetPort;
    }

    protected JSONObject getConfigProperties(boolean suppressTransient, String version)
            throws JSONException {
        JSONObject json = new JSONObject();
        // putOpt leaves an endpoint key out when that endpoint is null, so initConfig's has()
        // check skips it on the way back; suppressTransient is passed on to each endpoint's own
        // JSON form.
        json.putOpt(RECORDING_ENDPOINT, recordingEndpoint == null ? null : recordingEndpoint.toJsonObject(suppressTransient))
                .putOpt(TARGET_ENDPOINT, targetEndpoint == null ? null : targetEndpoint.toJsonObject(suppressTransient))
                .put(REQUEST_ENCODING, getRequestEncoding())
                .put(RESPONSE_ENCODING, getResponseEncoding())
                .put(REQUEST_DELIMITER, getRequestDelimiter())
                .put(REQUEST_DELIMITER_DATA, getRequestDelimiterData())
                .put(RESPONSE_DELIMITER, getResponseDelimiter())
                .put(RESPONSE_DELIMITER_DATA, getResponseDelimiterData())
                .put(DELIMITER_REQUEST_AUTO_DETECT, isRequestDelimiterAutoDetect())
                .put(DELIMITER_RESPONSE_AUTO_DETECT, isResponseDelimiterAutoDetect());
        return json;
    }

    /**
     * Each key is optional; a missing key leaves the current value alone. details is used without
     * a null check, so callers must pass one whenever the JSON may hold a bad charset or
     * delimiter.
     */
    protected void initConfig(JSONObject json, VSRecordingDetails details) throws JSONException {
        if (json == null)
            return;
        if (json.has(REQUEST_ENCODING)) {
            String jsonObj = json.optString(REQUEST_ENCODING);
            if (jsonObj != null) {
                try {
                    // A blank or whitespace-only value clears the encoding to null. Any other
                    // value goes through Charset.forName, so an alias is stored as its canonical
                    // name, for example "utf8" becomes "UTF-8".
                    if (StringUtils.trimToEmpty(jsonObj).equals("")) {
                        setRequestEncoding(null);
                    } else {
                        setRequestEncoding(Charset.forName(jsonObj.toString()).toString());
                    }
                } catch (Throwable e) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
                }
            }
        }

        if (json.has(RESPONSE_ENCODING)) {
            String jsonObj = json.optString(RESPONSE_ENCODING);
            if (jsonObj != null) {
                try {
                    if (StringUtils.trimToEmpty(jsonObj).equals("")) {
                        setResponseEncoding(null);
                    } else {
                        setResponseEncoding(Charset.forName(jsonObj.toString()).toString());
                    }
                } catch (Throwable e) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));

                }
            }
        }
        
        // The auto-detect flag is read on its own and does not depend on whether a delimiter key
        // is present.
        if (json.has(DELIMITER_REQUEST_AUTO_DETECT)) {
            setRequestDelimiterAutoDetect(json.optBoolean(DELIMITER_REQUEST_AUTO_DETECT));
        }
        if (json.has(REQUEST_DELIMITER)) {
            String jsonObj = json.optString(REQUEST_DELIMITER);
            if (jsonObj != null) {
                try {
                    // The instance is built before the name is stored, so a class that cannot be
                    // loaded leaves both the previous name and the previous instance unchanged.
                    requestDelimiterInstance = generateDelimiter(jsonObj);
                    setRequestDelimiter(jsonObj);
                } catch (RuntimeException e) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
                }

                // Extra data is applied only when a delimiter instance exists, whether built just
                // now or by an earlier call; otherwise the data key is ignored and not stored.
                if (json.has(REQUEST_DELIMITER_DATA) && requestDelimiterInstance != null) {
                    String jsonSubObj = json.optString(REQUEST_DELIMITER_DATA);
                    if (jsonSubObj != null) {
                        setRequestDelimiterData(jsonSubObj);
                        // configure runs before validate so that validation sees the new data. The
                        // data is stored even when validate then reports a problem.
                        requestDelimiterInstance.configure(jsonSubObj);
                        String msg = "";
                        // validate returns null when the delimiter is acceptable; any other string
                        // is treated as the error text.
                        if ((msg = requestDelimiterInstance.validate()) != null) {
                            details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, msg));
                        }
                    }
                }
            }
        }
        
        if (json.has(DELIMITER_RESPONSE_AUTO_DETECT)) {
            setResponseDelimiterAutoDetect(json.optBoolean(DELIMITER_RESPONSE_AUTO_DETECT));
        }
        if (json.has(RESPONSE_DELIMITER)) {
            String jsonObj = json.optString(RESPONSE_DELIMITER);
            if (jsonObj != null) {
                try {
                    responseDelimiterInstance = generateDelimiter(jsonObj);
                    setResponseDelimiter(jsonObj);
                } catch (RuntimeException e) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
                }

                if (json.has(RESPONSE_DELIMITER_DATA) && responseDelimiterInstance != null) {
                    String jsonSubObj = json.optString(RESPONSE_DELIMITER_DATA);
                    if (jsonSubObj != null) {
                        setResponseDelimiterData(jsonSubObj);
                        responseDelimiterInstance.configure(jsonSubObj);
                        String msg = "";
                        if ((msg = responseDelimiterInstance.validate()) != null) {
                            details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, msg));
                        }
                    }
                }
            }
        }

        // Endpoints are read after delimiters. A value that is not a JSON object gives null from
        // optJSONObject and is skipped.
        if (json.has(RECORDING_ENDPOINT)) {
            JSONObject jsonObj = json.optJSONObject(RECORDING_ENDPOINT);
            if (jsonObj != null) {
                // The recording endpoint is built with false and the target with true, the same as
                // in setSuggestedListenPort and doMerger. The endpoint is replaced whole, not
                // merged into the old one.
                TCPEndpointConfig recPt = new TCPEndpointConfig(false);
                recPt.initialize(jsonObj);
                setRecordingEndpoint(recPt);
            }
        }

        if (json.has(TARGET_ENDPOINT)) {
            JSONObject jsonObj = json.optJSONObject(TARGET_ENDPOINT);
            if (jsonObj != null) {
                TCPEndpointConfig recPt = new TCPEndpointConfig(true);
                recPt.initialize(jsonObj);
                setTargetEndpoint(recPt);
            }
        }
    }

    /**
     * Returns the transient object built by initConfig, or null if none was built, for example
     * after deserialization or after doMerger alone.
     */
    public TCPDelimiter getDelimiterInstance(boolean forRequest){
        return forRequest ? requestDelimiterInstance : responseDelimiterInstance;
    }

    /**
     * Loads the class without running its static initializers, through this class's loader, checks
     * that it is a TCPDelimiter, and calls its public no-argument constructor.
     */
    private TCPDelimiter generateDelimiter(String delimiterClassName) {
        Class<?> clazz = null;
        try {
            clazz = Class.forName(delimiterClassName, false, TCPProtocolConfig.class.getClassLoader());
            if (clazz == null)
                throw new RuntimeException("Unable to find class for: " + delimiterClassName);
            if (!TCPDelimiter.class.isAssignableFrom(clazz))
                throw new RuntimeException("Class is not a TCP delimiter: " + delimiterClassName);
            Constructor<? extends TCPDelimiter> ctor = clazz.asSubclass(TCPDelimiter.class).getConstructor();
            return ctor.newInstance();
        } catch (Throwable e) {
            throw new RuntimeException("Unable to create delimiter: " + e.getMessage());
        }
    }

    /**
     * The recording endpoint is updated first, so an exception there means the target endpoint is
     * not updated.
     */
    @Override
    public void updateLocalKeystores(File keystoreDir) throws UnrecoverableKeyException,
            CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        TCPEndpointConfig rec = getRecordingEndpoint();
        if (rec != null)
            rec.updateLocalKeystore(keystoreDir);
        TCPEndpointConfig tgt = getTargetEndpoint();
        if (tgt != null)
            tgt.updateLocalKeystore(keystoreDir);
    }

    @Override
    public int getSuggestedListenPort() {
        // 0 stands for no listen port; getLocalPortsUsed treats zero or less as nothing in use.
        return recordingEndpoint == null ? 0 : recordingEndpoint.getPort();
    }

    @Override
    public void setSuggestedListenPort(int port) {
        // Creates the recording endpoint on demand with only the port set; its host stays unset.
        if (recordingEndpoint == null) {
            recordingEndpoint = new TCPEndpointConfig(false);
        }
        recordingEndpoint.setPort(port);
    }

    @Override
    public List<Integer> getLocalPortsUsed() {
        // The list holds at most one entry, the listen port, and is empty when that port is not
        // positive.
        List<Integer> used = new ArrayList<Integer>();
        if (getSuggestedListenPort() > 0)
            used.add(getSuggestedListenPort());
        return used;
    }

    @Override
    public List<VSRecordingValidationMessage> validateTarget() {
        // Target endpoint messages come before recording endpoint messages; a null endpoint adds
        // nothing.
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
    public void doMerger(TransportProtocol transportProtocol, VSRecordingDetails details) {
        // Any handler that is not a TCPProtocolHandler is ignored and leaves this config
        // untouched.
        if (transportProtocol == null || !(transportProtocol instanceof TCPProtocolHandler)) {
            return;
        }
        // The shared merge step runs before the TCP-specific fields below are set.
        mergeToTransportProtocolConfig(this, transportProtocol);
        TCPProtocolHandler protocolHandler = (TCPProtocolHandler) transportProtocol;
        
        try{
            // With no handler charset the name is empty. Charset.forName rejects it, the error
            // goes into details if given, and the encoding keeps its previous value.
            setRequestEncoding(Charset.forName((protocolHandler.getRequestCharset() == null) ? "" : protocolHandler.getRequestCharset().name())
                    .toString());
        } catch (Throwable e) {
            if (details != null) {
                details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
            }
        }
        try {
            setResponseEncoding(Charset.forName((protocolHandler.getResponseCharset() == null) ? "" : protocolHandler.getResponseCharset().name())
                    .toString());
        } catch (Throwable e) {
            if (details != null) {
                details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
            }
        }
        // Auto-detect is switched on even when the handler has no delimiter.
        setRequestDelimiterAutoDetect(true);
        TCPDelimiter reqTCPDelimiter = protocolHandler.getRequestDelimiter();
        if (reqTCPDelimiter != null) {
            try {
                // Only the class name is stored; the delimiter instance from getDelimiterInstance
                // is not updated until initConfig runs.
                setRequestDelimiter(reqTCPDelimiter.getClass().getName());
            } catch (RuntimeException e) {
                if (details != null) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
                }
            }
            // Delimiters that do not support a custom field leave any earlier data value in place.
            if (reqTCPDelimiter instanceof SupportsCustomField) {
                setRequestDelimiterData(((SupportsCustomField) reqTCPDelimiter).getCustomFieldAsString());
            }
            String msg = "";
            // When details is null, validation problems are dropped silently.
            if ((msg = reqTCPDelimiter.validate()) != null) {
                if (details != null) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, msg));
                }
            }
        }
        setResponseDelimiterAutoDetect(true);
        TCPDelimiter respTCPDelimiter = protocolHandler.getResponseDelimiter();
        if (respTCPDelimiter != null) {
            try {
                setResponseDelimiter(respTCPDelimiter.getClass().getName());
            } catch (RuntimeException e) {
                if (details != null) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, e.getMessage()));
                }
            }
            if (respTCPDelimiter instanceof SupportsCustomField) {
                setResponseDelimiterData(((SupportsCustomField) respTCPDelimiter).getCustomFieldAsString());
            }
            String msg = "";
            if ((msg = respTCPDelimiter.validate()) != null) {
                if (details != null) {
                    details.addMessage(new VSRecordingValidationMessage("ERROR", TCP_DELIMITER_CATEGORY, msg));
                }
            }
        }
        String listenPort = protocolHandler.getListenPortUnparsed();
        // A non-blank string still has to parse as a whole number. For example, "8080 " passes
        // this check, but Integer.parseInt throws NumberFormatException, which leaves doMerger
        // after the encodings and delimiters have already been set.
        if (listenPort != null && !listenPort.trim().isEmpty()) {
            TCPEndpointConfig recPt = new TCPEndpointConfig(false);
            recPt.setPort(Integer.parseInt(listenPort));
            
            // The recording endpoint takes its SSL setting from the handler's to-server flag. The
            // keystore file name and password come from the same handler SSL settings used for the
            // target endpoint.
            if (protocolHandler.getSSLConfig().isUseSSLToServer()) {
                recPt.setUseSSL(true);
                KeystoreConfig keystore = new KeystoreConfig();
                keystore.setFilename(protocolHandler.getSSLConfig().getKeyStoreFileUnparsed());
                keystore.setKeystorePassword(protocolHandler.getSSLConfig().getKeyStorePassword());
                recPt.setKeystoreConfig(keystore);
            }
            // Replaces any existing recording endpoint, so a host set on the old one is lost.
            setRecordingEndpoint(recPt);
        }
        String targetPort = protocolHandler.getTargetPortUnparsed();
        if (targetPort != null && !targetPort.trim().isEmpty()) {
            // Unlike the recording endpoint, the target endpoint also gets the handler's unparsed
            // host string, which isRecordable needs to be non-empty.
            TCPEndpointConfig recPt = new TCPEndpointConfig(true);
            recPt.setPort(Integer.parseInt(targetPort));
            recPt.setHost(protocolHandler.getTargetHostUnparsed());
            
            // The target endpoint takes its SSL setting from the handler's to-client flag.
            if (protocolHandler.getSSLConfig().isUseSSLToClient()) {
                recPt.setUseSSL(true);
                KeystoreConfig keystore = new KeystoreConfig();
                keystore.setFilename(protocolHandler.getSSLConfig().getKeyStoreFileUnparsed());
                keystore.setKeystorePassword(protocolHandler.getSSLConfig().getKeyStorePassword());
                recPt.setKeystoreConfig(keystore);
            }
            setTargetEndpoint(recPt);
        }
    }
}
