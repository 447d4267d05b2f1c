package com.obvelor.lisa.vse.stateful.protocol.tcp;

import com.ca.lisa.core.json.JSONSerializer;
import com.ca.sv.vsbuilder.VSBuilderTransport;
import com.ca.sv.vsbuilder.VSTransportRecorder;
import com.google.common.base.Preconditions;
import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.vse.TPH;
import com.obvelor.lisa.annotations.vse.TPHEditor;
import com.obvelor.lisa.annotations.vse.TPHEditorType;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ArtifactGeneration;
import com.obvelor.lisa.vse.KeystoreConfig;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.TransportProtocolConfig;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.IPortalRecordingEnabled;
import com.obvelor.lisa.vse.stateful.protocol.InputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.pcap.PCAPInputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.NullDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.SupportsCustomField;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.TCPDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.delimiters.WholeBufferDelimiter;
import com.obvelor.lisa.vse.stateful.protocol.tcp.listen.TCPListenStep;
import com.obvelor.lisa.vse.stateful.protocol.tcp.liveinvocation.TCPLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Coordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.DefaultCoordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Proxy;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.ProxyConfig;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.SSLConfig;
import com.obvelor.lisa.vse.stateful.protocol.tcp.respond.TCPRespondStep;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * A protocol handler, serves as the model behind the GUI.<br>
 * <br>
 * This protocol handler will at runtime open a listening socket, collecting
 * data as it comes through.  Since this is TCP, the connection will also be
 * relayed to a listener.<br>
 * <br>
 * Since TCP can be fairly generic, some assumptions are made:<Br>
 * 1) We will assume a "request" flows from the connection initiator, and a
 * "response" flows from the connection acceptor.<br>
 * 2) Communication from the initiator will be all in request buckets, and want
 * will be all in response buckets.  Example: HTTP requests are all from the
 * client, as are SOAP request envelopes.  All server responses on the other
 * hand are in response buckets.<br>
 * 3) We don't know the message format so we need a delimiter between each
 * request or response.  If no delimeter is given, we assume we shall read
 * until the next initiator action.<br>
 *
 * So a recording set might look something like:<br>
 * R0: 12 Hello SomeServer\nFriend!\n<br>
 * R1: 39 Nice to see you\nDo you know the time?\n<br>
 * R2: 33 I cannot really tell.\nBye!\n<br>
 */
@TPH(moduleKey = "com.obvelor.lisa.vse.ModuleVSE", nameKey = "TCPProtocolHandler.name", descriptionKey = "TCPProtocolHandler.description", dataNameKey = "TCPProtocolHandler.dataname", id = "TCP", editors = {
    @TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel"),
    @TPHEditor(type = TPHEditorType.PRE_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel2"),
    @TPHEditor(type = TPHEditorType.POST_RECORDING_CONFIG, fqcn = "com.obvelor.lisa.vse.stateful.protocol.tcp.TCPConnectionPanel2")})
public class TCPProtocolHandler extends TransportProtocol implements TransactionProcessor, ProxyConfig, Adaptable, IPortalRecordingEnabled , VSBuilderTransport, VSTransportRecorder {

    public static final String PROTOCOL_ID = "TCP";
    public static final String CLOSE_SOCKET_AFTER_RESPONSE = "lisa.vse.close_socket_after_response";
    public static final String LISTEN_PORT_TAG = "listenPort";
    public static final String LISTEN_PORT_TEXT_TAG = "listenPortText";
    public static final String TARGET_HOST_TAG = "targetHost";
    public static final String TARGET_HOST_TEXT_TAG = "targetHostText";
    public static final String TARGET_PORT_TAG = "targetPort";
    public static final String TARGET_PORT_TEXT_TAG = "targetPortText";
    private static final String REQUEST_IS_TEXT_TAG = "treatRequestAsText";
    private static final String RESPONSE_IS_TEXT_TAG = "treatResponseAsText";
    private static final String REQUEST_DELIMITER_TAG = "requestDelimiter";
    private static final String RESPONSE_DELIMITER_TAG = "responseDelimiter";

    public static final String SSL_TAG = "ssl";
    public static final String KEYSTORE_FILE_TAG = "keystoreFile";
    public static final String KEYSTORE_FILE_TEXT_TAG = "keystoreFileText";
    public static final String KEYSTORE_PW_TAG = "keystorePW";

    @NonNls
    public static final String TO_CLIENT_ATTR = "toClient";

    @NonNls
    public static final String TO_SERVER_ATTR = "toServer";

    @NonNls
    public static final String KEYSTORE_PW_TAG_ENC = "keystorePWEnc";


    private static final String REQUEST_CHARSET_TAG="requestCharset";
    private static final String RESPONSE_CHARSET_TAG="responseCharset";
    private static Logger LOG = Logger.getLogger(TCPProtocolHandler.class.getName());
    private static Logger VSE_RECORDER=Logger.getLogger("VSE_RECORDER");

    private final Deque<DefaultCoordinator> coordinators=new ConcurrentLinkedDeque<>();
    protected Proxy recorder;
    
    private boolean treatResponseAsText;
    private boolean treatRequestAsText;
    private int listenPort;
    private String targetHost;
    private int targetPort;
    private String listenPortUnparsed;
    private String targetHostUnparsed;
    private String targetPortUnparsed;
    private TCPDelimiter responseDelimiter;
    private TCPDelimiter requestDelimiter;
    private TCPDelimiter _preRecordingRequestDelimiter;
    private TCPDelimiter _preRecordingResponseDelimiter;
    private TestExec testExec;
    private Charset responseCharset;
    private Charset requestCharset;


    public TCPProtocolHandler() {
        super(new TCPTransportProtocolConfiguration());
    }

    public TCPProtocolHandler(TCPTransportProtocolConfiguration config) {
        super(config);
    }

    public TCPProtocolHandler(File file) {
        super(file, new TCPTransportProtocolConfiguration());
    }

    public TCPProtocolHandler(File file, TCPTransportProtocolConfiguration config) {
        super(file, config);
    }

    public static boolean canDeployResource(URI resourceUri) {
        Preconditions.checkNotNull(resourceUri, "Specified URI must not be null.");

        String host = resourceUri.getHost();
        int port    = resourceUri.getPort();

        Preconditions.checkArgument(port > 0, "Specified URI must contain a port number greater than 0.");

        try (@SuppressWarnings("UnusedDeclaration") Socket ignored = new Socket(host, port)) {
            return false;

        } catch (UnknownHostException | IllegalArgumentException ignored) {
            // This will cover unknown host name or invalid port.

            return false;

        } catch (IOException ignored) {
            // We could not connect. This will likely mean that we can deploy this resource.

        }

        return true;
    }


    /**
     * Create and return the initial SSLConfig object for this protocol handler.
     * This version works based off the VSE module configuration parameters.
     *
     * @return SSLConfig
     * @deprecated
     */
    @Deprecated
    protected SSLConfig getSslConfig() {
        SSLConfig sslConfig = new SSLConfig();

        sslConfig.setUseSSLToClient(this.getConfig().getUseSslToClientParsed(this.getTestExec()));
        sslConfig.setUseSSLToServer(this.getConfig().getUseSslToServerParsed(this.getTestExec()));

        sslConfig.setKeyStoreFile(this.getConfig().getKeystoreFileParsed(this.getTestExec()));
        sslConfig.setKeyStorePassword(this.getConfig().getKeystorePasswordParsed(this.getTestExec()));

        sslConfig.setKeyStoreFileUnparsed(this.getConfig().getKeystoreFileUnparsed());
        sslConfig.setKeyStorePasswordUnparsed(this.getConfig().getKeystorePasswordUnparsed().toCharArray());

        return sslConfig;

    }

    /**
     * Update the SSL configuration in the module config for the TCP protocol.
     *
     * @deprecated
     *
     * @param sslConfig SSLConfig
     */
    @Deprecated
    protected void setSslConfig(SSLConfig sslConfig) {
        this.getConfig().setUseSslToClientUnparsed(String.valueOf(sslConfig.isUseSSLToClient()));
        this.getConfig().setUseSslToServerUnparsed(String.valueOf(sslConfig.isUseSSLToServer()));

        this.getConfig().setKeystoreFileUnparsed(sslConfig.getKeyStoreFileUnparsed());
        this.getConfig().setKeystorePasswordUnparsed(String.valueOf(sslConfig.getKeyStorePasswordUnparsed()));
    }

    // **********************/
    // Start ProxyConfig
    // **********************/


    @Override
    public void beginRecordProcess(TestExec testExec) throws Exception {
        this.testExec = testExec;
        beginRecordProcess((ProxyConfig) this);
    }

    public void beginRecordProcess(TestExec testExec, ProxyConfig proxyConfig) {
        this.testExec = testExec;
        beginRecordProcess(proxyConfig);
    }

    public void beginRecordProcess(ProxyConfig proxyConfig) {
        this.recorder = new Proxy(getErrorHandler(), getSslConfig(), proxyConfig);
        recorder.startProxy();
    }

    /**
     * Tell the protocol handler that no more data will be coming, so may as well wrap
     * up.  This is called by clients to give the protocol handler info on closing.
     */
    @Override
    public void endRecordProcess() {
        // first things first, disconnect anyone who is still running
        
        DefaultCoordinator defaultCoordinator=coordinators.peekLast();

        requestConnectionClosed();

        // finally tell the proxy we are done
        if (recorder != null) {
            try {
                recorder.stopProxy();
            } catch (Exception e) {
                // unfortunately a blanket catch here so we can continue
            }
            recorder = null;
        }
        
        if (defaultCoordinator!=null) {
            if (defaultCoordinator.getDetectedRequestDelimiter()!=null) {
                setRequestDelimiter(defaultCoordinator.getDetectedRequestDelimiter());
            }
            if (defaultCoordinator.getDetectedResponseDelimiter()!=null) {
                setResponseDelimiter(defaultCoordinator.getDetectedResponseDelimiter());
            }
        }
    }

    /* **********************/
    /* End ProxyConfig      */
    /* **********************/

    private void requestConnectionClosed() {
        DefaultCoordinator coordinator;
        while ((coordinator=coordinators.pollFirst())!=null) {
            coordinator.requestConnectionClosed();
        }
    }

    /**
     * Create and return a listen step in the given test case.<br>
     * <br>
     * This particular protocol handler creates listen steps that also
     * handle the logic of handling TCP events.  This listen step is based
     * on TCP.<br>
     * <br>
     * The listen step created has the following properties set by this
     * protocol handler:<br>
     * <ul>
     *   <li>the listen port</li>
     *   <li>is the request data text or binary</li>
     * </ul>
     *
     * @param testCase the test case to add the new listen step to
     *
     * @return {@link TestNode} the node that was created
     */
    @Override
    public TestNode createListenStep(TestCase testCase) {
        TCPListenStep step = RecordingSession.createStep(testCase, ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.TCPProtocolHandler.str.0"), TCPListenStep.class);

        step.setListenPort(getListenPortUnparsed());
        step.setTreatRequestAsText(isTreatRequestAsText());
        step.setRequestCharset(getRequestCharset());

        TCPDelimiter reqDelim = getRequestDelimiter();

        if (reqDelim == null) {
            LOG.error("No request delimiter was specified.  The default WholeBufferDelimiter will be used.  Be sure to review the request delimiter and correct it.");
            reqDelim = new WholeBufferDelimiter();
        }
        step.setDelimiter(reqDelim);

        step.setUseSSL(this.getConfig().getUseSslToClientParsed(this.getTestExec()));
        step.setSSLKeystoreFile(ProjectManager.convertFileToUseRelativeProjectPath(this.getConfig().getKeystoreFileUnparsed()));
        step.setSSLKeystorePW(this.getConfig().getKeystorePasswordUnparsed());

        return step;
    }

    /**
     * Create a live invocation step for the given test case and return it
     * from this method.<br>
     * <br>
     * Live invocation steps include functionality to report result times.
     * This could be a complex series of steps all relating to the overall
     * LI, but for this protocol handler it only amounts to a single step
     * that can take more than 0 ms to complete.<br>
     * <br>
     * The live invocation step for TCP is configurable in the following
     * ways:
     * <ul>
     *   <li>target host to contact</li>
     *   <li>target port</li>
     *   <li>should requests be sent/responses be received as text or binary</li>
     * </ul>
     *
     * @param testCase the test case to add the new live invocation step to
     *
     * @return the node that was created
     */
    @Override
    public TestNode createLiveInvocationStep(TestCase testCase) {
        TCPLiveInvocationStep step = RecordingSession.createStep(testCase, ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.TCPProtocolHandler.str.1"), TCPLiveInvocationStep.class);
        step.setTargetServer(getTargetHostUnparsed());
        step.setTargetPort(getTargetPortUnparsed());
        step.setUseSSLToServer(this.getConfig().getUseSslToServerParsed(this.getTestExec()));
        step.setUseSSLToClient(this.getConfig().getUseSslToClientParsed(this.getTestExec()));
        step.setSSLKeystoreFile(ProjectManager.convertFileToUseRelativeProjectPath(this.getConfig().getKeystoreFileUnparsed()));
        step.setSSLKeystorePW(this.getConfig().getKeystorePasswordUnparsed());
        step.setTreatResponseAsText(isTreatResponseAsText());
        step.setResponseCharset(getResponseCharset());

        TCPDelimiter rspDelim = getResponseDelimiter();

        if (rspDelim == null) {
            LOG.error("No response delimiter was specified.  The default NullDelimiter will be used.  Be sure to review the response delimiter and correct it.");
            rspDelim = new NullDelimiter();
        }
        step.setResponseDelimiter(rspDelim);

        return step;
    }

    /**
     * Create and return a respond step in the given test case.<br>
     * <br>
     * This particular protocol handler creates respond steps that also
     * handle the TCP response. Since the request is already handled in the
     * listen step, no additional data is needed.
     *
     * @param testCase {@link TestCase} the test case to add the new respond
     * step to
     *
     * @return {@link TestNode} the node that was created
     */
    @Override
    public TestNode createRespondStep(TestCase testCase) {
        TestNode step = RecordingSession.createStep(testCase, ModuleVSE.resources.get("autogen.vse.stateful.protocol.tcp.TCPProtocolHandler.str.2"), TCPRespondStep.class);
        step.setQuiet(false);

        return step;
    }

    /**
     * Return wizard steps that will provide the UI for configuring this
     * protocol handler. In the CONFIGURATION phase two panels are returned,
     * in the FINALIZE phase one.
     * <p>
     * Panels should throw a WizardStepException with a useful message if their
     * field values are invalid. The message will be displayed in an error
     * dialog to the user.
     *
     * @param wizard
     * the wizard object to get things from and contribute to.
     * @param phase
     * the wizard phase to produce the steps for.
     * @return
     * return an array of WizardSteps. Or null if it only produces
     * steps to be used in phases that don't match the one given.
     * @see RecordingWizard
     */
    @Override
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        if (phase == WizardPhase.CONFIGURATION) {
            return new WizardStep[] {
                new TCPConnectionPanel(wizard, this),
                new TCPConnectionPanel2(wizard, this, phase)
            };
        }
        else if (phase == WizardPhase.FINALIZE) {
            return new WizardStep[] {
                new TCPConnectionPanel2(wizard, this, phase)
            };
        }

        return null;
    }

    /**
     * Set three things:
     * <ul>
     *   <li>Listen port</li>
     *   <li>Target host</li>
     *   <li>Target port</li>
     * </ul>
     * These parameters can be string parsed.
     *
     * @param testExec unused
     *
     * @param listenPort String (may be parsed)
     * @param targetHost
     * @param targetPort
     *
     * @deprecated
     */
    @Deprecated
    public void configure(TestExec testExec, String listenPort, String targetHost, String targetPort) {
        this.configure(listenPort, targetHost, targetPort);
    }

    /**
     * Set three things:
     * <ul>
     *   <li>Listen port</li>
     *   <li>Target host</li>
     *   <li>Target port</li>
     * </ul>
     * These parameters can be string parsed.
     *
     * @param listenPort String (may be parsed)
     * @param targetHost
     * @param targetPort
     */
    public void configure(String listenPort, String targetHost, String targetPort) {
        this.setListenPortUnparsed(listenPort);
        this.setTargetHostUnparsed(targetHost);
        this.setTargetPortUnparsed(targetPort);
    }

    @Override
    public Coordinator createCoordinator(String endpoint) {
        DefaultCoordinator coordinator = createDefaultCoordinator(endpoint);
        coordinators.addLast(coordinator);

        return coordinator;
    }
    
	protected DefaultCoordinator createDefaultCoordinator(String endpoint) {
		
		return DefaultCoordinator.Builder
			.instance(endpoint)
			.publishTransactionsTo(this) // publish to self
			.treatRequestsAsText(isTreatRequestAsText())
			.requestCharset(getRequestCharset())
			.treatResponsesAsText(isTreatResponseAsText())
			.responseCharset(getResponseCharset())
			.delimitRequestsWith(getRequestDelimiter())
			.delimitResponsesWith(getResponseDelimiter())
			.build();
	}

    /**
     * Process a single transaction that completed.
     *
     * @param txn the transaction to process
     */
    @Override
    public void processTransaction(Transaction txn) {
        addTransaction(txn);
    }

    /**
     * Will tell if request data is intended to be processed as text or
     * as binary.
     * <br>
     * If text, intrepreted data is sent on data and steps.  If binary,
     * bytes are sent on the data and steps.
     *
     * @return {@link boolean} true if if processed as text, false for binary
     */
    @Deprecated
    public boolean isTreatRequestAsText() {
        return this.getConfig().getTreatRequestAsTextParsed(this.getTestExec());
    }

    /**
     * Set whether request data is intended to be processed as text or
     * as binary.
     * <br>
     * If text, intrepreted data is sent on data and steps.  If binary,
     * bytes are sent on the data and steps.
     * <br>
     * Is set on the model basis, not on the GUI.<br>
     * @param treatRequestAsText {@link boolean} true if if processed as text,
     * false for binary
     */
    @Deprecated
    public void setTreatRequestAsText(boolean treatRequestAsText) {
        this.getConfig().setTreatRequestAsTextUnparsed(String.valueOf(treatRequestAsText));
    }

    /**
     * Will tell if response data is intended to be processed as text or
     * as binary.
     * <br>
     * If text, intrepreted data is sent on data and steps.  If binary,
     * bytes are sent on the data and steps.
     *
     * @return {@link boolean} true if if processed as text, false for binary
     */
    @Deprecated
    public boolean isTreatResponseAsText() {
        return this.getConfig().getTreatResponseAsTextParsed(this.getTestExec());
    }

    /**
     * Set whether response data is intended to be processed as text or
     * as binary.
     * <br>
     * If text, intrepreted data is sent on data and steps.  If binary,
     * bytes are sent on the data and steps.
     * <br>
     * Is set on the model basis, not on the GUI.<br>
     * @param treatResponseAsText {@link boolean} true if if processed as text,
     * false for binary
     */
    @Deprecated
    public void setTreatResponseAsText(boolean treatResponseAsText) {
        this.getConfig().setTreatResponseAsTextUnparsed(String.valueOf(treatResponseAsText));
    }

    /**
     * Get the configured/model target host.
     *
     * @return {@link String} model target host
     *
     * @see #getTargetHostUnparsed() for unparsed value
     */
    @Override
    @Deprecated
    public String getTargetHost() {
        return this.getConfig().getTargetHostParsed(this.getTestExec());
    }

    /**
     * Set the target host in the model configuration.
     *
     * @param targetHost
     *
     * @deprecated
     */
    @Deprecated
    public void setTargetHost(String targetHost) {
        this.getConfig().setTargetHostUnparsed(targetHost);
    }

    /**
     * Return the model listen port.
     *
     * @return {@link int} model listen port
     *
     * @see #getListenPortUnparsed()
     */
    @Override
    @Deprecated
    public int getListenPort() {
        return this.getConfig().getListenPortParsed(this.getTestExec());
    }

    /**
     * Set the listen port in the model configuration.
     *
     * @param listenPort
     *
     * @deprecated
     */
    @Deprecated
    public void setListenPort(int listenPort) {
        this.getConfig().setListenPortUnparsed(String.valueOf(listenPort));
    }

    /**
     * Get the configured/model target port.
     *
     * @return {@link int} model target port
     *
     * @see #getTargetPortUnparsed() for unparsed value
     */
    @Override
    @Deprecated
    public int getTargetPort() {
        return this.getConfig().getTargetPortParsed(this.getTestExec());
    }

    /**
     * Set the target port in the model configuration.
     *
     * @param targetPort
     *
     * @deprecated
     */
    @Deprecated
    public void setTargetPort(int targetPort) {
        this.getConfig().setTargetPortUnparsed(String.valueOf(targetPort));
    }

    /**
     * Returns a configured listen port that can be parsed.  This value
     * may not be a reliable integer as it likely has not been parsed yet.
     *
     * @return List port, unparsed value
     */
    @Deprecated
    public String getListenPortUnparsed() {
        return this.getConfig().getListenPortUnparsed();
    }

    /**
     * Set a listen port from a parsable value.  This port will be parsed
     * by TestExec before the actual recorder socket is created.<br>
     * <br>
     * Be aware that this value is not coorelated to the actuall real recorder
     * model until {@link #getListenPort()} is called (and the parsing is
     * done).
     *
     * @param listenPortUnparsed
     *
     * @deprecated
     */
    @Deprecated
    public void setListenPortUnparsed(String listenPortUnparsed) {
        this.getConfig().setListenPortUnparsed(listenPortUnparsed);
    }

    /**
     * Returns a configured target host that can be parsed.  This value
     * may not be a reliable string as it likely has not been parsed yet.
     *
     * @return target host, unparsed value
     */
    @Deprecated
    public String getTargetHostUnparsed() {
        return this.getConfig().getTargetHostUnparsed();
    }

    /**
     * Set a target host from a parsable value.  This host will be parsed
     * by TestExec before the actual recorder socket is created.<br>
     * <br>
     * Be aware that this value is not coorelated to the actuall real recorder
     * model until {@link #getTargetHost()} is called (and the parsing is
     * done).
     *
     * @param targetHostUnparsed
     *
     * @deprecated
     */
    @Deprecated
    public void setTargetHostUnparsed(String targetHostUnparsed) {
        this.getConfig().setTargetHostUnparsed(targetHostUnparsed);
    }

    /**
     * Returns a configured target port that can be parsed.  This value
     * may not be a reliable integer as it likely has not been parsed yet.
     *
     * @return target port, unparsed value
     */
    @Deprecated
    public String getTargetPortUnparsed() {
        return this.getConfig().getTargetPortUnparsed();
    }

    /**
     * Set a target port from a parsable value.  This port will be parsed
     * by TestExec before the actual recorder socket is created.<br>
     * <br>
     * Be aware that this value is not coorelated to the actuall real recorder
     * model until {@link #getTargetPort()} is called (and the parsing is
     * done).
     *
     * @param targetPortUnparsed
     *
     * @deprecated
     */
    @Deprecated
    public void setTargetPortUnparsed(String targetPortUnparsed) {
        this.getConfig().setTargetPortUnparsed(targetPortUnparsed);
    }

    /**
     * Get the request delimiter instance.  This will return,
     * if set, the delimiter set in this protocol handler.
     * This may be null as the delimiter might not be set yet.
     *
     * @return {@link TCPDelimiter} delimiter instance if
     * set <i>or</i> null if not
     */
    public TCPDelimiter getRequestDelimiter() {
        return requestDelimiter;
    }

    /**
     * Sets the request delimiter instance.
     *
     * @param reqDelim The delimiter to use for this protocol handler
     */
    public void setRequestDelimiter(TCPDelimiter reqDelim) {
        this.requestDelimiter = reqDelim;
    }

    /**
     * Get the response delimiter instance.  This will return,
     * if set, the delimiter set in this protocol handler.
     * This may be null as the delimiter might not be set yet.
     *
     * @return {@link TCPDelimiter} delimiter instance if
     * set <i>or</i> null if not
     */
    public TCPDelimiter getResponseDelimiter() {
        return responseDelimiter;
    }

    /**
     * Sets the response delimiter instance.
     *
     * @param rspDelim The delimiter to use for this protocol handler
     */
    public void setResponseDelimiter(TCPDelimiter rspDelim) {
        this.responseDelimiter = rspDelim;
    }

    /**
     * Get the pre-recording request delimiter instance, as set with
     * {@link #setPreRecordingRequestDelimiter(TCPDelimiter)}.
     *
     * @return <i>Pre-recording</i> delimiter instance if previously
     * set <i>or</i> null otherwise
     */
    public TCPDelimiter getPreRecordingRequestDelimiter() {
        return _preRecordingResponseDelimiter;
    }

    /**
     * Explicitly set the pre-recording request delimiter instance.
     *
     * @param prevReqDelim the previous {@link TCPDelimiter} instance
     */
    public void setPreRecordingRequestDelimiter(TCPDelimiter prevReqDelim) {
        this._preRecordingResponseDelimiter = prevReqDelim;
    }

    /**
     * Get the pre-recording response delimiter instance, as set with
     * {@link #setPreRecordingResponseDelimiter(TCPDelimiter)}.
     *
     * @return <i>Pre-recording</i> delimiter instance if previously
     * set <i>or</i> null otherwise
     */
    public TCPDelimiter getPreRecordingResponseDelimiter() {
        return _preRecordingRequestDelimiter;
    }

    /**
     * Explicitly set the pre-recording response delimiter instance.
     *
     * @param prevRspDelim the previous {@link TCPDelimiter} instance
     */
    public void setPreRecordingResponseDelimiter(TCPDelimiter prevRspDelim) {
        this._preRecordingRequestDelimiter = prevRspDelim;
    }

        /**
     * Initialize this protocol handler from an XML element.<br>
     * <br>
     *
     * @param element {@link Element} the XML element
     */
    @Override
    public void initialize(Element element) {
        super.initialize(element);

        // pull out the delimiter text now for later deserilization
        String reqDelText = XMLUtils.findChildGetItsText(element, REQUEST_DELIMITER_TAG);
        String respDelText = XMLUtils.findChildGetItsText(element, RESPONSE_DELIMITER_TAG);

        XStream xstream = XStreamBuilder.getXStreamInstance();

        setTreatRequestAsText("true".equalsIgnoreCase(XMLUtils.findChildGetItsText(element, REQUEST_IS_TEXT_TAG)));
        setTreatResponseAsText("true".equalsIgnoreCase(XMLUtils.findChildGetItsText(element, RESPONSE_IS_TEXT_TAG)));


        setListenPortUnparsed(XMLUtils.findChildGetItsText(element, LISTEN_PORT_TEXT_TAG));
        setTargetHostUnparsed(XMLUtils.findChildGetItsText(element, TARGET_HOST_TEXT_TAG));
        setTargetPortUnparsed(XMLUtils.findChildGetItsText(element, TARGET_PORT_TEXT_TAG));

        setRequestDelimiter(StrUtil.isEmpty(reqDelText) ? null : (TCPDelimiter)xstream.fromXML(reqDelText));
        setResponseDelimiter(StrUtil.isEmpty(respDelText) ? null : (TCPDelimiter)xstream.fromXML(respDelText));

        final String requestCharsetName = XMLUtils.findChildGetItsText(element, REQUEST_CHARSET_TAG);
        setRequestCharset(StrUtil.isEmpty(requestCharsetName) ? Charset.defaultCharset() : Charset.forName(requestCharsetName));

        final String responseCharsetName = XMLUtils.findChildGetItsText(element, RESPONSE_CHARSET_TAG);
        setResponseCharset(StrUtil.isEmpty(responseCharsetName) ? Charset.defaultCharset() : Charset.forName(responseCharsetName));




        Element sslElement = XMLUtils.findChildElement(element, SSL_TAG);

        if (sslElement != null) {
            this.getConfig().setUseSslToClientUnparsed(sslElement.getAttribute(TO_CLIENT_ATTR));
            this.getConfig().setUseSslToServerUnparsed(sslElement.getAttribute(TO_SERVER_ATTR));

            this.getConfig().setKeystoreFileUnparsed(XMLUtils.findChildGetItsText(element, KEYSTORE_FILE_TEXT_TAG));

            this.getConfig().setKeystorePasswordUnparsed(XMLUtils.findEncryptedChildGetItsText(element, KEYSTORE_PW_TAG_ENC, KEYSTORE_PW_TAG));
        }
    }

    /**
     * Stream this protocol handler out as an XML sub-element.
     *
     * @param out {@link PrintWriter} the stream to write to
     */
    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);

        if (isTreatRequestAsText())
            XMLUtils.streamTagAndChild(out, REQUEST_IS_TEXT_TAG, "true");
        if (isTreatResponseAsText())
            XMLUtils.streamTagAndChild(out, RESPONSE_IS_TEXT_TAG, "true");

        // parsed values are written alongside the unparsed text values
        XMLUtils.streamTagAndChild(out, LISTEN_PORT_TAG, Integer.toString(getListenPort()));
        XMLUtils.streamTagAndChild(out, LISTEN_PORT_TEXT_TAG, getListenPortUnparsed());
        XMLUtils.streamTagAndChild(out, TARGET_HOST_TAG, getTargetHost());
        XMLUtils.streamTagAndChild(out, TARGET_HOST_TEXT_TAG, getTargetHostUnparsed());
        XMLUtils.streamTagAndChild(out, TARGET_PORT_TAG, Integer.toString(getTargetPort()));
        XMLUtils.streamTagAndChild(out, TARGET_PORT_TEXT_TAG, getTargetPortUnparsed());

        XMLUtils.streamTagAndChild(out, REQUEST_CHARSET_TAG,  getRequestCharset() == null ? "" : getRequestCharset().name());
        XMLUtils.streamTagAndChild(out, RESPONSE_CHARSET_TAG, getResponseCharset() == null ? "" : getResponseCharset().name());



        XStream xstream = XStreamBuilder.getXStreamInstance();

        if (getRequestDelimiter() != null)
            XMLUtils.streamTagAndChild(out, REQUEST_DELIMITER_TAG, xstream.toXML(getRequestDelimiter()));
        if (getResponseDelimiter() != null)
            XMLUtils.streamTagAndChild(out, RESPONSE_DELIMITER_TAG, xstream.toXML(getResponseDelimiter()));

        Map<String, String> attrs = new LinkedHashMap<>();

        attrs.put(TO_CLIENT_ATTR, this.getConfig().getUseSslToClientUnparsed());
        attrs.put(TO_SERVER_ATTR, this.getConfig().getUseSslToServerUnparsed());

        XMLUtils.streamOpenTag(out, SSL_TAG, attrs, false);

        // Stream keystore file.
        XMLUtils.streamTagAndChild(out, KEYSTORE_FILE_TAG, this.getConfig().getKeystoreFileUnparsed());
        XMLUtils.streamTagAndChild(out, KEYSTORE_FILE_TEXT_TAG, this.getConfig().getKeystoreFileUnparsed());
        XMLUtils.streamTagAndEncryptedChild(out, KEYSTORE_PW_TAG_ENC, KEYSTORE_PW_TAG, this.getConfig().getKeystorePasswordUnparsed());
    }

    /* **********************/
    /* Start Adaptable      */
    /* **********************/

    /**
     * Adapt to the class {@code InputStreamConsumer}.
     *
     * @param adapterType type to adapt to - must be {@code InputStreamConsumer.class}
     *                    or {@code PCAPInputStreamConsumer.class}
     *
     * @return instance or null if unsupported
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T adaptTo(Class<T> adapterType) {
        if (adapterType == InputStreamConsumer.class || adapterType == PCAPInputStreamConsumer.class)
            return (T)(new TCPInputStreamConsumer());

        return null;
    }

    private class TCPInputStreamConsumer implements PCAPInputStreamConsumer {
        private Coordinator coordinator;
        private byte[] byteArray;

        @Override
        public void start() {
            String endpoint="localhost:"+getListenPort()+"";

            coordinator=createCoordinator(endpoint);

            byteArray = new byte[16*1024];
        }

        @Override
        public void processInputStreams(InputStream requestStream, InputStream responseStream) throws IOException {
            processInputStream(requestStream, true);
            processInputStream(responseStream,false);
        }

        protected void processInputStream(InputStream input, boolean isRequestStream) throws IOException {
            int length=0;
            while (length!=-1) {
                length = input.read(byteArray);
                if (length>0) {
                    if (isRequestStream) {
                        coordinator.handleRequestData(byteArray, length);
                    } else {
                        coordinator.handleResponseData(byteArray, length);
                    }
                }
            }
        }

        @Override
        public void finish() {
            coordinator.cleanup();
            coordinator = null;
            byteArray = null;
        }

        @Override
        public String getHost() {
            return getTargetHost();
        }

        @Override
        public int getPort() {
            return getTargetPort();
        }
    }

    /* **********************/
    /* End Adaptable        */
    /* **********************/

    /**
     * Backward compatibility with old recorder implementation.
     * 
     * @param testExec unused
     * @param useSSLToServer
     * @param useSSLToClient
     * @param keyStoreFileUnparsed
     * @param keyStorePasswordUnparsed
     */
    public void configureSSL(TestExec testExec,
            boolean useSSLToServer, 
            boolean useSSLToClient,
            String keyStoreFileUnparsed,
            char[] keyStorePasswordUnparsed) {
        
        if (StrUtil.isEmpty(this.getConfig().getKeystoreFileUnparsed())) {
            getConfig().resetSsl();
        }
        
        this.getConfig().setUseSslToServerUnparsed(String.valueOf(useSSLToServer));
        this.getConfig().setUseSslToClientUnparsed(String.valueOf(useSSLToClient));
        this.getConfig().setKeystoreFileUnparsed(keyStoreFileUnparsed);
        this.getConfig().setKeystorePasswordUnparsed(String.valueOf(keyStorePasswordUnparsed));

    }
    
    /**
     * Backward compatibility with old recorder implementation.
     * 
     * @return the SSL configuration
     */
    @Deprecated
    public SSLConfig getSSLConfig() {
        return getSslConfig();
    }
    
    /**
     * @param responseCharset set response charset
     */
    public void setResponseCharset(Charset responseCharset) {
        if(responseCharset!=null) {
            this.getConfig().setResponseCharset(responseCharset.name());
        } else {
            this.getConfig().resetResponseCharset();
        }
    }
    /**
     * @return the response charset 
     */
    public Charset getResponseCharset(){
        return this.getConfig().getResponseCharset();
    }

    /**
     * @param requestCharset set request charset
     */
    public void setRequestCharset(Charset requestCharset) {
        if(requestCharset!=null) {
            this.getConfig().setRequestCharset(requestCharset.name());
        } else {
            this.getConfig().resetRequestCharset();
        }
    }

    /**
     * @return the request charset
     */
    public Charset getRequestCharset(){
        return this.getConfig().getRequestCharset();
    }

    @Override
    public TCPTransportProtocolConfiguration getConfig() {
        return (TCPTransportProtocolConfiguration) super.getConfig();
    }

    @Override
    public JSONSerializer getJSONSerializer() {
        return new TCPProtocolJsonSerializer(this, getBaseJSONSerializer(), getTestExec());
    }

    /**
     * Called by VSBuilder.
     *
     * @return current protocol handler object
     */
    @Override
    public VSTransportRecorder getTransportRecorder() {
        return this;
    }

    /**
     * Called when starting a recording session.
     *
     * @param details VSBuilder details
     * @param keystoreDir a storage directory to use for recording
     *
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws KeyStoreException
     * @throws IOException
     */
    @Override
    public void configureFromPortal(VSRecordingDetails details, File keystoreDir) throws UnrecoverableKeyException, CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        ArtifactGeneration genParams = details.getArtifactGenerationParams();

        this.getConfig().setAllowingDupTxnsUnparsed(String.valueOf(genParams.isAllowDuplicateSpecificTransactions()));
        this.getConfig().setAsObjectUnparsed(String.valueOf(genParams.isEfficientStyle()));
        this.getConfig().setExportFileUnparsed(genParams.getExportFile());

        TCPProtocolConfig tcpConfig = (TCPProtocolConfig) details.getTransportProtocol();
        if(VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): top level config done");
        }
        if (tcpConfig != null) {
            this.getConfig().setDesensitizeUnparsed(String.valueOf(tcpConfig.isDeidentifyTxn()));
            this.getConfig().setAllAreStatelessUnparsed(String.valueOf(tcpConfig.isStatelessTxns()));
            setRequestCharset(tcpConfig.getRequestEncoding() == null ? null : Charset.forName(tcpConfig.getRequestEncoding()));
            setResponseCharset(tcpConfig.getResponseEncoding() == null ? null : Charset.forName(tcpConfig.getResponseEncoding()));
            setTreatRequestAsText(!StrUtil.isEmpty(tcpConfig.getRequestEncoding()));
            setTreatResponseAsText(!StrUtil.isEmpty(tcpConfig.getResponseEncoding()));
            setRequestDelimiter(tcpConfig.isRequestDelimiterAutoDetect() ? null : tcpConfig.getDelimiterInstance(true));
            setResponseDelimiter(tcpConfig.isResponseDelimiterAutoDetect() ? null : tcpConfig.getDelimiterInstance(false));
            TCPEndpointConfig recordingEndPoint = tcpConfig.getRecordingEndpoint();
            if(recordingEndPoint == null) {
                recordingEndPoint = new TCPEndpointConfig(false);
            }
            this.setListenPortUnparsed(String.valueOf(recordingEndPoint.getPort()));
            if(recordingEndPoint.isUseSSL()) {
                recordingEndPoint.updateLocalKeystore(keystoreDir);
                KeystoreConfig keystoreConfig = recordingEndPoint.getKeystoreConfig();
                if (keystoreConfig != null) {
                    keystoreConfig.validate();
                }
            }
            TCPEndpointConfig targetEndpoint = tcpConfig.getTargetEndpoint();
            if(targetEndpoint == null) {
                targetEndpoint = new TCPEndpointConfig(true);
            }
            if(VSE_RECORDER.isDebugEnabled()) {
                VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): targethost:targetport "+String.valueOf(targetEndpoint.getHost())+":"+String.valueOf(targetEndpoint.getPort()));
            }
            this.setTargetHostUnparsed(String.valueOf(targetEndpoint.getHost()));
            this.setTargetPortUnparsed(String.valueOf(targetEndpoint.getPort()));
            if(targetEndpoint.isUseSSL()) {
                targetEndpoint.updateLocalKeystore(keystoreDir);
                KeystoreConfig keystoreConfig = targetEndpoint.getKeystoreConfig();
                if(keystoreConfig != null) {
                    keystoreConfig.validate();
                    
                    this.getConfig().setUseSslToClientUnparsed(String.valueOf(recordingEndPoint.isUseSSL()));
                    this.getConfig().setUseSslToServerUnparsed(String.valueOf(tcpConfig.getTargetEndpoint().isUseSSL()));
                    String keyStoreFile = tcpConfig.getTargetEndpoint().getKeystoreConfig().getLocalFilename();
                    this.getConfig().setKeystoreFileUnparsed(keyStoreFile);

                    String keyStorePass = decryptPassword(tcpConfig.getTargetEndpoint().getKeystoreConfig().getPassword());
                    this.getConfig().setKeystorePasswordUnparsed(keyStorePass);

                }
            }
        }
        if(VSE_RECORDER.isDebugEnabled()) {
            VSE_RECORDER.debug("VSRecordingSession.updateTransportProtocolConfig(): all done");
        }
    }

    @Override
    public void configureFromPortalForFinish(VSRecordingDetails details) {
        ArtifactGeneration genParams = details.getArtifactGenerationParams();

        this.getConfig().setAllowingDupTxnsUnparsed(String.valueOf(genParams.isAllowDuplicateSpecificTransactions()));
        this.getConfig().setAsObjectUnparsed(String.valueOf(genParams.isEfficientStyle()));
        this.getConfig().setExportFileUnparsed(genParams.getExportFile());

        TransportProtocolConfig protocol = details.getTransportProtocol();
        TCPProtocolConfig tcpConfig = (TCPProtocolConfig) protocol;
        if (protocol != null) {
            this.getConfig().setDesensitizeUnparsed(String.valueOf(tcpConfig.isDeidentifyTxn()));
            this.getConfig().setAllAreStatelessUnparsed(String.valueOf(tcpConfig.isStatelessTxns()));
            TCPEndpointConfig recordingEndPoint = tcpConfig.getRecordingEndpoint();
            if(recordingEndPoint == null) {
                recordingEndPoint = new TCPEndpointConfig(false);
            }
            this.setListenPortUnparsed(String.valueOf(recordingEndPoint.getPort()));
            setRequestCharset(tcpConfig.getRequestEncoding() == null ? null : Charset.forName(tcpConfig.getRequestEncoding()));
            setResponseCharset(tcpConfig.getResponseEncoding() == null ? null : Charset.forName(tcpConfig.getResponseEncoding()));
            setTreatRequestAsText(!StrUtil.isEmpty(tcpConfig.getRequestEncoding()));
            setTreatResponseAsText(!StrUtil.isEmpty(tcpConfig.getResponseEncoding()));
            setRequestDelimiter(tcpConfig.getRequestDelimiter() == null ? null : tcpConfig.getDelimiterInstance(true));
            setResponseDelimiter(tcpConfig.getResponseDelimiter() == null ? null : tcpConfig.getDelimiterInstance(false));
            TCPEndpointConfig targetEndpoint = tcpConfig.getTargetEndpoint();
            if(targetEndpoint == null) {
                targetEndpoint = new TCPEndpointConfig(true);
            }
            this.setTargetHostUnparsed(String.valueOf(targetEndpoint.getHost()));
            this.setTargetPortUnparsed(String.valueOf(targetEndpoint.getPort()));
            if(targetEndpoint.isUseSSL()) {
                KeystoreConfig keystoreConfig = targetEndpoint.getKeystoreConfig();
                if(keystoreConfig != null) {
                    keystoreConfig.validate();
                    this.getConfig().setUseSslToClientUnparsed(String.valueOf(recordingEndPoint.isUseSSL()));
                    this.getConfig().setUseSslToServerUnparsed(String.valueOf(tcpConfig.getTargetEndpoint().isUseSSL()));
                    String keyStoreFile = tcpConfig.getTargetEndpoint().getKeystoreConfig().getLocalFilename();
                    this.getConfig().setKeystoreFileUnparsed(keyStoreFile);
                    String keyStorePass = decryptPassword(tcpConfig.getTargetEndpoint().getKeystoreConfig().getPassword());
                    this.getConfig().setKeystorePasswordUnparsed(keyStorePass);
                }
            }
        }
    }

    @Override
    public void recordingStopped(TransportProtocolConfig config) {
        TCPProtocolConfig tcpProtocolConfig = (TCPProtocolConfig)config;
        if(getRequestDelimiter() == null) {
            tcpProtocolConfig.setRequestDelimiter(null);
        } else {
            tcpProtocolConfig.setRequestDelimiter(getRequestDelimiter().getClass().getName());
            if(getRequestDelimiter() instanceof SupportsCustomField) {
                tcpProtocolConfig.setRequestDelimiterData(((SupportsCustomField)getRequestDelimiter()).getCustomFieldAsString());
            }
        }
        if(getResponseDelimiter() == null) {
            tcpProtocolConfig.setResponseDelimiter(null);
        } else {
            tcpProtocolConfig.setResponseDelimiter(getResponseDelimiter().getClass().getName());
            if(getResponseDelimiter() instanceof SupportsCustomField) {
                tcpProtocolConfig.setResponseDelimiterData(((SupportsCustomField)getResponseDelimiter()).getCustomFieldAsString());
            }
        }        
    }

    @Override
    public Thread getRecorderThread() {
        return recorder.getThread();
    }
}
