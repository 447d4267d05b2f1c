/*
 * Builds virtual service assets from Java transaction frames. createRecordingSession makes a new
 * JavaProtocolHandler, selects the agent and builds the recording session from VRS content or as a
 * simple session. It then sets the responses for unknown requests. toTransaction reads the handler
 * field that createRecordingSession assigns, so it must run afterwards. Here convertToVSEFrame and
 * getConversationName return null, so toTransaction produces no Transaction unless a subclass
 * overrides convertToVSEFrame.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.remote.utils.StringUtils;
import com.obvelor.lisa.remote.vse.VSEFrame;
import com.obvelor.lisa.remote.vse.VSEFrameBuilder;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.ServiceImage;
import com.obvelor.lisa.vse.stateful.model.Transaction;
import com.obvelor.lisa.vse.stateful.protocol.java.JavaProtocolHandler;
import com.obvelor.lisa.vse.stateful.protocol.java.VSEFrameParser;
import com.obvelor.lisa.vse.stateful.recorder.RecordingSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractJavaVSAssetBuilder<T extends VSAssetBuildSession>
  extends AbstractVSAssetBuilder<T> {
  private static final Logger log = LoggerFactory.getLogger(AbstractJavaVSAssetBuilder.class);

  protected JavaProtocolHandler handler;
  /**
   * Each builder instance gets its own VSE frame builder from a newly made factory.
   */
  protected VSEFrameBuilder vseFrameBuilder = VSEFrameBuilder.Factory.newFactory().newVSEFrameBuilder();

  public AbstractJavaVSAssetBuilder() {
    super(true, true, true);
  }

  @Override
  protected RecordingSession createRecordingSession(TransactionFrame frame) throws LisaException {
    // A new handler replaces any earlier one on every call.
    createProtocolHandler();

    String agentName = ((VSAssetBuildSession) session).getAgentName();
    handler.getRecordingFacade().selectAgent(agentName);

    RecordingSession rSession = null;

    // With VRS content, statelessness comes from the session's transport protocol; without it, it
    // comes from the build session's flag.
    if (!StringUtils.isEmpty(((VSAssetBuildSession) session).getVrsFileContent())) {
      rSession = super.createRecordingSession(((VSAssetBuildSession) session).getVrsFileContent());
      handler.setTreatAllAsStateless(rSession.getTransportProtocol().isTreatAllAsStateless());
    } else {
      handler.setTreatAllAsStateless(((VSAssetBuildSession) session).isStateless());
      rSession = createSimpleRecordingSession(handler);
    }

    ServiceImage serviceImage = rSession.getServiceImage();
    String action = ((VSAssetBuildSession) session).getUnknownRequestAction();
    // The handler's default unknown-request responses are placed on the service image first, so
    // the setBody calls below change the responses the image returns.
    serviceImage.setUnknownConversationalRequestResponse(handler.getUnknownConversationalResponse());
    serviceImage.setUnknownStatelessRequestResponse(handler.getUnknownStatelessResponse());

    // The action is compared ignoring case. "no_match" and "no_hijack" set both responses to
    // return the matching Rules constant, and any other value, including null, keeps the handler
    // defaults.
    if ("no_match".equalsIgnoreCase(action)) {
      serviceImage.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
      serviceImage.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_MATCH;");
    } else if ("no_hijack".equalsIgnoreCase(action)) {
      serviceImage.getUnknownConversationalRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
      serviceImage.getUnknownStatelessRequestResponse().setBody("return com.obvelor.lisa.remote.instrument.Rules.NO_HIJACK;");
    }
    return rSession;
  }

  protected void createProtocolHandler() {
    handler = new JavaProtocolHandler();
  }

  @Override
  protected Transaction toTransaction(TransactionFrame frame) {
    VSEFrame vseFrame = null;
    // A conversion failure is logged and leads to a null transaction instead of an exception.
    try {
      vseFrame = convertToVSEFrame(frame);
    } catch (Exception e) {
      log.warn("An unexpected problem occurred translating a transaction frame to a VSE frame.", e);
    }

    Transaction transaction = null;
    if (vseFrame != null) {
      Request request = VSEFrameParser.makeRequestFromFrame(vseFrame, handler.isTreatAllAsStateless());
      Response response = VSEFrameParser.makeResponseFromFrame(vseFrame);
      // Each transaction holds exactly one response, built from the same VSE frame as the request.
      transaction = Transaction.promote(request, new Response[] {response});
      transaction.setConversationName(getConversationName(frame));
    }

    return transaction;
  }

  /**
   * Hook for subclasses; returning null makes toTransaction return null.
   */
  protected VSEFrame convertToVSEFrame(TransactionFrame frame) throws Exception {
    return null;
  }

  protected String getConversationName(TransactionFrame frame) {
    return null;
  }
}
