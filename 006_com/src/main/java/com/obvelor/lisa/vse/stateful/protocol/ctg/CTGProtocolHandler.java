/*
 * Protocol handler that records traffic either through a proxy or from captured request and
 * response streams. It also builds the listen, live-invocation and respond steps of a virtual
 * service from its CTGConfiguration. A recording runs from beginRecordProcess, which starts the
 * proxy, to endRecordProcess, which stops it. postTransaction desensitizes each transaction it is
 * given and then adds it. adaptTo hands out a stream consumer that feeds captured bytes to a
 * Coordinator built over this handler. The configuration is read from and written to XML after the
 * base handler's own settings.
 */
package com.obvelor.lisa.vse.stateful.protocol.ctg;

import com.obvelor.lisa.adaptable.Adaptable;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.repo.ConfigEditSession;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.utils.ssl.VSESSLContext;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.InputStreamConsumer;
import com.obvelor.lisa.vse.stateful.protocol.Marker;
import com.obvelor.lisa.vse.stateful.protocol.TransportProtocol;
import com.obvelor.lisa.vse.stateful.protocol.pcap.PCAPInputStreamConsumer;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;
import com.obvelor.lisa.vse.stateful.recorder.RecordingWizard;
import com.obvelor.lisa.vse.stateful.recorder.WizardPhase;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.List;

import org.w3c.dom.Element;

public final class CTGProtocolHandler extends TransportProtocol implements Adaptable
{
  /** Contains the copyright notice. */
  @NonNls
  public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

  /** The listen step name. */
  @NonNls
  private static final String LISTEN_STEP_NAME = "CTG Listen";

  /** The live invoke name. */
  @NonNls
  private static final String LIVE_INVOKE_STEP_NAME = "CTG Live Invocation";

  /** The respond step name. */
  private static final String RESPOND_STEP_NAME = "CTG Respond";

  /** Property name for the live invocation server. */
  @NonNls
  private static final String LIVE_INVOCATION_SERVER = "LIVE_INVOCATION_SERVER";

  /** Property name for the live invocation port. */
  @NonNls
  private static final String LIVE_INVOCATION_PORT = "LIVE_INVOCATION_PORT";

  /** Our recorder proxy. */
  private Proxy recorder;

  /** CTOR. */
  public CTGProtocolHandler()
  {
    // Each handler starts with its own fresh configuration, and getConfig() relies on that type
    // for its cast.
    setConfig(new CTGConfiguration());
  }

  @Override
  public CTGConfiguration getConfig()
  {
    return (CTGConfiguration) super.getConfig();
  }

  @Override
  public void initialize(Element elem)
  {
    super.initialize(elem);
    // Base settings load first, then the configuration reads its own values from the same element;
    // writeSubXML keeps the same order.
    getConfig().initialize(elem);
  }

  @Override
  public void writeSubXML(PrintWriter out)
  {
    super.writeSubXML(out);
    getConfig().writeSubXML(out);
  }

  @Override
  public WizardStep[] getWizardSteps(RecordingWizard recw, WizardPhase phase)
  {
    // Only the configuration phase gets a panel, built over the live configuration object; any
    // other phase gets null.
    if (phase == WizardPhase.CONFIGURATION)
      return new WizardStep[] { new CTGWizardPanel(recw, getConfig()) };
    return null;
  }

  @Override
  protected void beginRecordProcess(TestExec exec) throws Exception
  {
    // A new proxy is created for each recording run, using that run's test exec.
    recorder = new Proxy(this, exec);
    recorder.startProxy();
  }

  void postTransaction(Transaction tran)
  {
    // The transaction is added only after desensitize has run on it.
    desensitize(tran);
    addTransaction(tran);
  }

  @Override
  protected void markStarterToken(Transaction tran, Marker marker)
  {
    List<Response> resps = tran.getResponses();
    if (resps.isEmpty())
      return;

    // Only the last response is consulted, and a transaction with no responses leaves the marker
    // as it was.
    Response last = resps.get(resps.size() - 1);

    // Use the LUW token of the last response, if it carries one.
    String luwToken = last.getMetaData().get("LUWToken");
    // An empty token or "0" is ignored; for example, LUWToken "0" leaves the marker untouched,
    // while "17" is set as the fourth argument of setToken.
    if (!StrUtil.isEmpty(luwToken) && !"0".equals(luwToken))
      marker.setToken(null, null, null, luwToken);
  }

  @Override
  protected void endRecordProcess()
  {
    // Copes with a run in which no proxy was created, and always drops the reference so the next
    // run starts with a new proxy.
    if (recorder != null)
      recorder.stopProxy();
    recorder = null;
  }

  @Override
  public TestNode createListenStep(TestCase testcase)
  {
    CTGListenStep step = RecordingSession.createStep(testcase, LISTEN_STEP_NAME, CTGListenStep.class);
    // The listen step receives a copy of the handler's unparsed configuration values.
    step.getConfiguration().copyUnparsedValuesFrom(getConfig(), true);
    return step;
  }

  @Override
  public TestNode createLiveInvocationStep(TestCase testcase)
  {
    CTGLiveInvocationStep step = RecordingSession.createStep(testcase, LIVE_INVOKE_STEP_NAME,
        CTGLiveInvocationStep.class);
    // Inside the edit session, server and port pass through toProperty under the two property
    // names and the step keeps what it returns. Use of SSL is resolved against the current test
    // exec, while the keystore file and password stay unparsed. The name is generated only after
    // the session closes.
    try (ConfigEditSession edit = new ConfigEditSession(testcase))
    {
      VSESSLContext sslContext = step.getSSLContext();

      String target = getConfig().getTargetHostUnparsed();
      String targetPort = getConfig().getTargetPortUnparsed();

      step.setTargetServer(edit.toProperty(LIVE_INVOCATION_SERVER, target));
      step.setTargetPort(edit.toProperty(LIVE_INVOCATION_PORT, targetPort));
      sslContext.setUseSSL(getConfig().isInitiateSSLToServerParsed(getTestExec()));
      sslContext.setSSLKeyStoreFile(getConfig().getServerFacingKeyStoreFileUnparsed());
      sslContext.setSSLKeyStorePW(getConfig().getServerFacingKeyStorePasswordUnparsed());
    }
    step.setName(step.generateName());
    return step;
  }

  @Override
  public TestNode createRespondStep(TestCase testcase)
  {
    CTGRespondStep respondStep = RecordingSession.createStep(testcase, RESPOND_STEP_NAME, CTGRespondStep.class);
    respondStep.setName(respondStep.generateName());
    respondStep.setQuiet(false);
    return respondStep;
  }

  @Override
  protected Response createUnknownConversationalResponse()
  {
    // An unknown conversational request gets the same reply as an unknown stateless one.
    return createUnknownStatelessResponse();
  }

  @Override
  @NonNls
  protected Response createUnknownStatelessResponse()
  {
    // Builds a binary response with an empty body and fixed metadata, with the flow type and
    // return code strings produced by CTGUtils conversions.
    Response resp = new Response();
    ParameterList pl = resp.getMetaData();
    pl.put("Version", "(unknown)");
    pl.put("FlowType", CTGUtils.convertFlowType(3));
    pl.put("MessageId", "0");
    pl.put("ReturnCode", CTGUtils.convertErrorCode(61445));
    pl.put("Type", "BASE");
    pl.put("HasSecurity", Boolean.toString(false));
    resp.setBinary(true);
    resp.setBody(new byte[0]);
    return resp;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T adaptTo(Class<T> clazz)
  {
    // Each request for either consumer type returns a new consumer, and any other type gives null.
    if (clazz == InputStreamConsumer.class || clazz == PCAPInputStreamConsumer.class)
      return (T) (new CTGInputStreamConsumer());
    return null;
  }

  /** Handles consuming and coordination of streams. */
  private class CTGInputStreamConsumer implements PCAPInputStreamConsumer
  {
    /** Our co ordinator. */
    private Coordinator coordinator;

    /** Our read chunk. */
    private byte[] byteArray;

    /**
     * start() has to run before processInputStreams, because it creates the coordinator and the
     * 16384-byte buffer that every read reuses.
     */
    @Override
    public void start()
    {
      coordinator = new Coordinator(CTGProtocolHandler.this);
      byteArray = new byte[16384];
    }

    @Override
    public void processInputStreams(InputStream requestStream, InputStream responseStream) throws IOException
    {
      // The request stream is drained completely before the response stream is read.
      processInputStream(requestStream, true);
      processInputStream(responseStream, false);
    }

    protected void processInputStream(InputStream inputStream, boolean isRequest) throws IOException
    {
      // Loops until read returns -1 and skips zero-byte reads. Only the first read bytes of the
      // shared buffer are valid, so the coordinator receives that count along with the array.
      int read = 0;
      while (read != -1)
      {
        read = inputStream.read(byteArray);
        if (read > 0)
        {
          if (isRequest)
            coordinator.handleRequestChunk(byteArray, read);
          else
            coordinator.handleResponseChunk(byteArray, read);
        }
      }
    }

    @Override
    public void finish()
    {
      // Releases the coordinator and the buffer, so start() must be called again before any
      // further streams.
      coordinator.cleanup();
      coordinator = null;
      byteArray = null;
    }

    @Override
    public String getHost()
    {
      // Host and port are parsed against the handler's current test exec on every call.
      return CTGProtocolHandler.this.getConfig().getTargetHostParsed(CTGProtocolHandler.this.getTestExec());
    }

    @Override
    public int getPort()
    {
      return CTGProtocolHandler.this.getConfig().getTargetPortParsed(CTGProtocolHandler.this.getTestExec());
    }
  }
}
