/*
 * Records and virtualizes IMS Connect traffic by wrapping a TCPProtocolHandler whose requests and
 * responses are handled as bytes and framed by an IMSConnectDelimiter in each direction. Listen
 * port, target host and port, and SSL settings live in that handler's configuration, while the IMS
 * format file and character set live in the IMSConnectConfiguration that this protocol uses as its
 * own config. Recorded, imported and request/response-pair transactions all pass through one
 * IMSConnectProcessor, which is re-read from the config on every pass. After recording, the
 * listen, respond and live invocation steps are built from these same settings. writeSubXML and
 * initialize keep the same order: base protocol, then TCP-level elements, then the IMS
 * configuration.
 */
package com.obvelor.lisa.vse.stateful.protocol.ims.connect;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.jdbc.driver.StrUtil;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.model.TransactionProcessor;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.listen.IMSConnectListenStep;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.liveinvocation.IMSConnectLiveInvocationStep;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.record.IMSConnectConfigurationEditor;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.record.IMSConnectWizardPanel;
import com.obvelor.lisa.vse.stateful.protocol.ims.connect.respond.IMSConnectRespondStep;
import com.obvelor.lisa.vse.stateful.protocol.rrpairs.RequestResponseUpdater;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.tcp.TCPTransportProtocolConfiguration;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.Coordinator;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.ProxyConfig;
import com.obvelor.lisa.vse.stateful.protocol.tcp.recordingproxy.SSLConfig;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSummaryWizardPanel;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * A {@link TransportProtocol} that is specifically designed to record
 * and mock IMS Connect
 */
public class IMSConnectTransportProtocol extends TransportProtocol implements TransactionProcessor, ProxyConfig, RequestResponseUpdater,
        Adaptable
{
    private final static Logger log = LoggerFactory.getLogger(IMSConnectTransportProtocol.class);
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    //most of the logic here is mimic of the same logic from the TCP ProtocolHandler&TransportProtocol
    private TCPProtocolHandler tcpTransportProtocol = new TCPProtocolHandler();
    /**
     * One processor is shared by every transaction. Its format file and character set are set
     * again from the config before each use, so a config edit takes effect on the next transaction
     * without rebuilding the processor.
     */
    private IMSConnectProcessor imsConnectProcessor = new IMSConnectProcessor();
    /**
     * Set only when the FINALIZE wizard phase builds its summary panel.
     */
    private RecordingSummaryWizardPanel recordingSummary;

    /**
     * The delimiters are installed before the config is set, so the TCP handler frames IMS Connect
     * messages from the moment this object exists.
     */
    public IMSConnectTransportProtocol() {
        super();
        initTCPTransportProtocol();
        setConfig(new IMSConnectConfiguration());
    }

    /**
     * sets up the delimiters
     */
    private void initTCPTransportProtocol() {
        // Both directions are kept as raw bytes rather than decoded as text, which leaves
        // interpretation of the payload to the IMS processor.
        tcpTransportProtocol.setTreatRequestAsText(false);
        tcpTransportProtocol.setTreatResponseAsText(false);
        // Each direction gets its own IMSConnectDelimiter instance, so request framing and
        // response framing never share one delimiter object.
        tcpTransportProtocol.setRequestDelimiter(new IMSConnectDelimiter());
        tcpTransportProtocol.setResponseDelimiter(new IMSConnectDelimiter());
    }

    // delegating methods to the internal TCPProtocol

    public String getTargetHost() {
        return tcpTransportProtocol.getTargetHost();
    }

    public int getTargetPort() {
        return tcpTransportProtocol.getTargetPort();
    }

    public int getListenPort() {
        return tcpTransportProtocol.getListenPort();
    }

    /**
     * A new coordinator is created for each client host, and each holds a reference back to this
     * protocol.
     */
    public Coordinator createCoordinator(String clientHost) {
        return new IMSConnectCoordinator(this, clientHost);
    }

    /**
     * The IMS processing runs before the transaction is added, so the stored transaction already
     * carries the updated request and responses.
     */
    public void processTransaction(Transaction transaction) {
        doIMSConnectProcessing(transaction);
        addTransaction(transaction);
    }

    private void doIMSConnectProcessing(Transaction transaction) {
        // Format file and character set are read from the current config on each call rather than
        // cached.
        imsConnectProcessor.setImsFormatFileName( ((IMSConnectConfiguration)getConfig()).getImsFormatFileUnparsed());
        imsConnectProcessor.setImsCharacterSet( IMSCharacterSet.getCharacterSet(((IMSConnectConfiguration)getConfig()).getImsCharacterSetUnparsed()));

        // The request is updated first, then each response in the transaction's order, all against
        // the same TestExec.
        imsConnectProcessor.updateRequest(getTestExec(), transaction.getRequest());
        for (Response response : transaction.getResponses()) {
            imsConnectProcessor.updateResponse(getTestExec(), response);
        }
    }

    /**
     * The processor is configured before the TCP recording starts, and this protocol is passed to
     * the handler as the receiver of what it records.
     */
    protected void beginRecordProcess(TestExec exec) throws Exception {
        imsConnectProcessor.setImsFormatFileName( ((IMSConnectConfiguration)getConfig()).getImsFormatFileUnparsed());
        imsConnectProcessor.setImsCharacterSet( IMSCharacterSet.getCharacterSet(((IMSConnectConfiguration)getConfig()).getImsCharacterSetUnparsed()));

        tcpTransportProtocol.beginRecordProcess(exec, this);
    }

    protected void endRecordProcess() {
        tcpTransportProtocol.endRecordProcess();
    }

    public TestNode createListenStep(TestCase tc) {
        // The listen step copies the unparsed port, the text flag and the request delimiter, so it
        // frames incoming messages the way recording did.
        IMSConnectListenStep listenStep = RecordingSession.createStep(tc, ModuleVSE.resources.get("IMSConnectListenStep.name"),
                IMSConnectListenStep.class);
        listenStep.setListenPortUnparsed(tcpTransportProtocol.getListenPortUnparsed());
        listenStep.setTreatRequestAsText(tcpTransportProtocol.isTreatRequestAsText());
        listenStep.setDelimiter(tcpTransportProtocol.getRequestDelimiter());
        listenStep.setImsFormatFileUnparsed(getImsFormatFileUnparsed());
        listenStep.setImsCharacterSetUnparsed(getImsCharacterSet());
        TCPTransportProtocolConfiguration config = tcpTransportProtocol.getConfig();
        // With no keystore file, resetSsl is called on the shared config before the SSL flag is
        // read, so the check below sees the reset state.
        if (StrUtil.isEmpty(config.getKeystoreFileUnparsed()))
        {
          config.resetSsl();
        }
        // Only client-side SSL is considered, since the listen step faces the client. When the
        // flag is false, no SSL field is copied.
        if(config.getUseSslToClientParsed(getTestExec())) {
          listenStep.setUseSSL(config.getUseSslToClientParsed(getTestExec()));
          listenStep.setSSLKeystoreFile(config.getKeystoreFileUnparsed());
          listenStep.setSSLKeystorePW(config.getKeystorePasswordUnparsed());
        }
        return listenStep;
    }

    public TestNode createRespondStep(TestCase tc) {
        IMSConnectRespondStep respStep = RecordingSession.createStep(tc, ModuleVSE.resources.get("IMSConnectRespondStep.name"),
                IMSConnectRespondStep.class);
        respStep.setImsFormatFileUnparsed(getImsFormatFileUnparsed());
        respStep.setImsCharacterSetUnparsed(getImsCharacterSet());
        // The respond step is built with quiet set to false.
        respStep.setQuiet(false);
        return respStep;
    }

    public TestNode createLiveInvocationStep(TestCase tc) {
        IMSConnectLiveInvocationStep liveStep = RecordingSession.createStep(tc, ModuleVSE.resources
                .get("IMSConnectLiveInvocationStep.name"), IMSConnectLiveInvocationStep.class);
        // Target host and port are copied in their unparsed form rather than as parsed values.
        liveStep.setTargetServer(tcpTransportProtocol.getTargetHostUnparsed());
        liveStep.setTargetPort(tcpTransportProtocol.getTargetPortUnparsed());
        // Text handling is turned off to match the binary handling set up in the constructor.
        liveStep.setTreatResponseAsText(false);
        liveStep.setResponseDelimiter(tcpTransportProtocol.getResponseDelimiter());
        liveStep.setImsFormatFileUnparsed(getImsFormatFileUnparsed());
        liveStep.setImsCharacterSetUnparsed(getImsCharacterSet());
        TCPTransportProtocolConfiguration config = tcpTransportProtocol.getConfig();
        if (StrUtil.isEmpty(config.getKeystoreFileUnparsed()))
        {
          config.resetSsl();
        }
        // SSL fields are copied when client-side or server-side SSL is on, so a server-only SSL
        // setting is carried onto the live invocation step.
        if(config.getUseSslToClientParsed(getTestExec()) || config.getUseSslToServerParsed(getTestExec())) {
          liveStep.setUseSSLToClient(config.getUseSslToClientParsed(getTestExec()));
          liveStep.setUseSSLToServer(config.getUseSslToServerParsed(getTestExec()));
          liveStep.setSSLKeystoreFile(config.getKeystoreFileUnparsed());
          liveStep.setSSLKeystorePW(config.getKeystorePasswordUnparsed());
        }
        return liveStep;
    }

    /**
     * CONFIGURATION yields one IMS Connect panel and FINALIZE one summary panel. Every other phase
     * returns null, not an empty array.
     */
    public WizardStep[] getWizardSteps(RecordingWizard wizard, WizardPhase phase) {
        WizardStep[] steps = null;
        switch (phase) {
        case CONFIGURATION:
            steps = new WizardStep[] { new IMSConnectWizardPanel(wizard, this) };
            break;

        case FINALIZE:
            // The summary panel is kept in a field as well as being returned.
            steps = new WizardStep[] { recordingSummary = new RecordingSummaryWizardPanel(wizard, this,
                    ModuleVSE.resources.get("IMSConnectTransportProtocol.name")) };
            break;
        default:
            break;
        }
        return steps;
    }

    public void setListenPortUnparsed(String listenPortUnparsed) {
        tcpTransportProtocol.setListenPortUnparsed(listenPortUnparsed);
    }

    public void setTargetHostUnparsed(String targetHostUnparsed) {
        tcpTransportProtocol.setTargetHostUnparsed(targetHostUnparsed);
    }

    public void setTargetPortUnparsed(String targetPortUnparsed) {
        tcpTransportProtocol.setTargetPortUnparsed(targetPortUnparsed);
    }

    public String getTargetHostUnparsed()
    {
        return tcpTransportProtocol.getTargetHostUnparsed();
    }

    public String getListenPortUnparsed()
    {
        return tcpTransportProtocol.getListenPortUnparsed();
    }

    public String getTargetPortUnparsed()
    {
        return tcpTransportProtocol.getTargetPortUnparsed();
    }

    /**
     * Maps the SSL flags to an editor type. An empty keystore file gives NONE. Server SSL with
     * client SSL gives BOTH, server SSL alone gives SERVER, and any other combination gives NONE.
     */
    public String getEnableSSLUnparsed()
    {
      TCPTransportProtocolConfiguration config = tcpTransportProtocol.getConfig();
      if (StrUtil.isEmpty(config.getKeystoreFileUnparsed()))
      {
        return IMSConnectConfigurationEditor.SSLType_NONE;
      }

      // TODO handle unparsed
      if (config.getUseSslToServerParsed(getTestExec()))
      {
        if (config.getUseSslToClientParsed(getTestExec()))
        {
          return IMSConnectConfigurationEditor.SSLType_BOTH;
        }
        return IMSConnectConfigurationEditor.SSLType_SERVER;
      }
      return IMSConnectConfigurationEditor.SSLType_NONE;
    }

    /**
     * Returns an empty string whenever the keystore file is empty, otherwise the unparsed keystore
     * file.
     */
    public String getClientKeystoreUnparsed()
    {
      TCPTransportProtocolConfiguration config = tcpTransportProtocol.getConfig();
      if (StrUtil.isEmpty(config.getKeystoreFileUnparsed()))
      {
        return "";
      }
      return config.getKeystoreFileUnparsed();
    }

    /**
     * The password is hidden behind the same keystore check: with no keystore file, an empty
     * string comes back even if a password is stored.
     */
    public String getClientPasswordUnparsed()
    {
      TCPTransportProtocolConfiguration config = tcpTransportProtocol.getConfig();
      if (StrUtil.isEmpty(config.getKeystoreFileUnparsed()))
      {
        return "";
      }
      return config.getKeystorePasswordUnparsed();
    }

    public void setKeystoreFileUnparsed(String keystore)
    {
      tcpTransportProtocol.getConfig().setKeystoreFileUnparsed(keystore);
    }

    public void setKeystorePasswordUnparsed(String password)
    {
      tcpTransportProtocol.getConfig().setKeystorePasswordUnparsed(password);
    }

    public void setUseSslToClient(boolean useSslToClient)
    {
      // The boolean is stored as its unparsed text, so true is saved as "true".
      tcpTransportProtocol.getConfig().setUseSslToClientUnparsed(String.valueOf(useSslToClient));
    }

    public void setUseSslToServer(boolean useSslToServer)
    {
      // Saved the same way as the client flag, as "true" or "false" text.
      tcpTransportProtocol.getConfig().setUseSslToServerUnparsed(String.valueOf(useSslToServer));
    }

    /**
     * These package-level setters pass parsed values straight to the TCP handler, unlike the
     * public setters, which take unparsed strings.
     */
    void setListenPort(int listenPort) {
        tcpTransportProtocol.setListenPort(listenPort);
    }

    void setTargetHost(String targetHost) {
        tcpTransportProtocol.setTargetHost(targetHost);
    }

    void setTargetPort(int targetPort) {
        tcpTransportProtocol.setTargetPort(targetPort);
    }

    @SuppressWarnings("nls")
    @Deprecated
    public void setSSLConfig(SSLConfig config) {
        SSLConfig myConfig = tcpTransportProtocol.getSSLConfig();
        if (myConfig == null)
        {
            myConfig = new SSLConfig();
        }
        //just copy the config attributes into our own config
        myConfig.setKeyStoreFile(config.getKeyStoreFile());
        // Both the parsed and unparsed forms of the keystore file and password are copied, along
        // with the two direction flags.
        myConfig.setKeyStoreFileUnparsed(config.getKeyStoreFileUnparsed());
        myConfig.setKeyStorePassword(config.getKeyStorePassword());
        myConfig.setKeyStorePasswordUnparsed(config.getKeyStorePasswordUnparsed());
        myConfig.setUseSSLToClient(config.isUseSSLToClient());
        myConfig.setUseSSLToServer(config.isUseSSLToServer());
    }

    /**
     * All three readers work on the same element: the base protocol first, then the TCP handler,
     * then the IMS configuration.
     */
    public void initialize(Element element) {
        super.initialize(element);
        tcpTransportProtocol.initialize(element);
        ((IMSConnectConfiguration)getConfig()).initialize(element);
    }

    public void adjustImportedTransaction(Transaction transaction) {
        // A request argument named ClientId marks a transaction that has already been processed.
        // It returns early, so processing is not repeated and the base adjustment is skipped.
        if (transaction.getRequest().getArguments().containsKey("ClientId")) {
            return; //already IMS Connect
        }
        // IMS processing runs before the base class adjusts the imported transaction.
        doIMSConnectProcessing(transaction);
        super.adjustImportedTransaction(transaction);
    }

    public void writeSubXML(PrintWriter pw) {
        // The write order matches the read order in initialize.
        super.writeSubXML(pw);
        this.writeXMLForIMSElementsOnly(pw);
        ((IMSConnectConfiguration)getConfig()).writeSubXML(pw);
    }

    @SuppressWarnings("nls")
    private void writeXMLForIMSElementsOnly(PrintWriter out) {
        // Each setting is written twice: a parsed value and a Text element with the unparsed form.
        // For example, port 1234 is written as listenPort 1234 and listenPortText "1234".
        XMLUtils.streamTagAndChild(out, "listenPort", Integer.toString(tcpTransportProtocol.getListenPort()));
        XMLUtils.streamTagAndChild(out, "listenPortText", tcpTransportProtocol.getListenPortUnparsed());
        XMLUtils.streamTagAndChild(out, "targetHost", tcpTransportProtocol.getTargetHost());
        XMLUtils.streamTagAndChild(out, "targetHostText", tcpTransportProtocol.getTargetHostUnparsed());
        XMLUtils.streamTagAndChild(out, "targetPort", Integer.toString(tcpTransportProtocol.getTargetPort()));
        XMLUtils.streamTagAndChild(out, "targetPortText", tcpTransportProtocol.getTargetPortUnparsed());
        // A LinkedHashMap keeps toClient ahead of toServer in the written attributes. Both values
        // are the unparsed flag strings.
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("toClient", tcpTransportProtocol.getConfig().getUseSslToClientUnparsed());
        attrs.put("toServer", tcpTransportProtocol.getConfig().getUseSslToServerUnparsed());
        XMLUtils.streamOpenTag(out, "ssl", attrs, false);
        // Both keystoreFile and keystoreFileText receive the unparsed keystore file, so the parsed
        // and text elements hold the same string.
        XMLUtils.streamTagAndChild(out, "keystoreFile", tcpTransportProtocol.getConfig().getKeystoreFileUnparsed());
        XMLUtils.streamTagAndChild(out, "keystoreFileText", tcpTransportProtocol.getConfig().getKeystoreFileUnparsed());
        // The password goes through the encrypted-child helper with the element names
        // keystorePWEnc and keystorePW, rather than being written as plain text.
        XMLUtils.streamTagAndEncryptedChild(out, "keystorePWEnc", "keystorePW", tcpTransportProtocol.getConfig().getKeystorePasswordUnparsed());
    }

    public String getImsFormatFileUnparsed()
    {
        return ((IMSConnectConfiguration)getConfig()).getImsFormatFileUnparsed();
    }

    public void setImsFormatFileUnparsed(String imsFormatFile)
    {
        ((IMSConnectConfiguration)getConfig()).setImsFormatFileUnparsed(imsFormatFile);
    }

    public String getImsCharacterSet() {
        return ((IMSConnectConfiguration)getConfig()).getImsCharacterSetUnparsed();
    }

    public void setImsCharacterSet(String imsCharacterSet) {
        ((IMSConnectConfiguration)getConfig()).setImsCharacterSet(imsCharacterSet);
    }

    /**
     * This runs the same IMS processing as recording but does not add the transaction, so updating
     * a pair leaves the transaction list unchanged.
     */
    public void updateTransactionFromRequestResponsePair(Transaction transaction)
    {
        doIMSConnectProcessing(transaction);
    }

    @SuppressWarnings({ "unchecked", "nls" })
    public <T> T adaptTo(Class<T> type)
    {

        // Only RequestResponseUpdater is supported, with this object returned. Any other type
        // yields null.
        if (type == RequestResponseUpdater.class)
        {
            return (T) this;
        }
        return null;
    }

    /**
     * Conversational and stateless misses both fall through to the same empty response.
     */
    @Override
    protected Response createUnknownConversationalResponse() {
        return createEmptyUnknownResponse();
    }

    @Override
    protected Response createUnknownStatelessResponse() {
        return createEmptyUnknownResponse();
    }

    private Response createEmptyUnknownResponse() {
        Response r = new Response();
        // The body is set to a zero-length array rather than left unset.
        r.setBody(new byte[0]);
        return r;
    }

}
