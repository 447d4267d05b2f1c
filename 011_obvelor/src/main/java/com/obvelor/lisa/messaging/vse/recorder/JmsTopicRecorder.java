/*
 * Records JMS topic traffic through the out-of-band recorder base class, with the generic types
 * bound to javax.jms Message and Destination and the Jms operation classes. The annotation marks
 * it experimental and lists it after the proxy recorder. The base class receives a request spec
 * bound to a receive operation, a response spec bound to a send operation and a correlation spec.
 * Unlike the proxy recorder, it declares no reply-to specs and no passthrough operation. The
 * receiver hook and the original-payload hook return their inputs unchanged, and payload
 * correlation is handled by a new JmsPayloadCorrelationScheme.
 */
package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.correlation.AbstractPayloadCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;
import com.obvelor.lisa.messaging.jms.correlation.JmsPayloadCorrelationScheme;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Topic messaging recording for Jms messaging systems
 */
@OperationClass(tag = JmsTopicRecorder.TAG, type = "javax.jms.Message", usages = OperationClassUsage.EXPERIMENTAL, pluginTypes = MessagingRecorder.class,
    categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#asset.category.jms",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#"
        + "jms.topic.recorder.name",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#" + "jms.topic.recorder.desc",
    listThisAfter="com.obvelor.lisa.messaging.vse.recorder.JmsProxyMessagingRecorder")
public class JmsTopicRecorder
    extends AbstractOutOfBandMessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation> {
  public static final String CLASS = "com.obvelor.lisa.messaging.vse.recorder.JmsTopicRecorder";
  public static final String TAG = "JmsTopicRecorder";
  /**
   * The request spec is never marked as requiring a value, so only the response is mandatory.
   */
  public static final SpecOperation<Message, JmsReceiveOperation> SPEC_REQUEST = new SpecOperation<Message, JmsReceiveOperation>(
      "Request",
      "javax.jms.Message",
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.JmsTopicRecorder.str.0"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.JmsTopicRecorder.str.1"),
      Spec.CATEGORY_BASIC,
      JmsReceiveOperation.class);
  /**
   * Reuses the proxy recorder's response description resource for its second text.
   */
  public static final SpecOperation<Message, JmsSendOperation> SPEC_RESPONSE = new SpecOperation<Message, JmsSendOperation>(
      "Response",
      "javax.jms.Message",
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.AbstractOutOfBandMessagingRecorder.str.0"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.0"),
      Spec.CATEGORY_BASIC,
      JmsSendOperation.class);
  static {
    // This block sits before the correlation spec's declaration, but it only touches
    // SPEC_RESPONSE, which is already initialized by this point in textual order.
    SPEC_RESPONSE.setRequiresValue(true);
  }
  /**
   * Private and typed to the general CorrelationScheme, whereas the proxy recorder exposes a
   * ClientServiceCorrelationScheme spec.
   */
  private static final SpecOperation<Message, CorrelationScheme<Message>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Message, CorrelationScheme<Message>>(
      "CorrelationScheme",
      "javax.jms.Message",
      ModuleMessaging.resources
          .get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"),
      ModuleMessaging.resources
          .get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"),
      Spec.CATEGORY_BASIC,
      CorrelationScheme.class);
  
  public JmsTopicRecorder()
  {
    // Passes no factory, leaving the choice to the superclass. deepClone creates its copies
    // through this constructor.
    super(SPEC_REQUEST, SPEC_RESPONSE, FIELD_SPEC_CORRELATIONSCHEME);
  }
  
  public JmsTopicRecorder(AssetContextFactory assetContextFactory)
  {
    // The factory comes first here, while the proxy recorder's constructor takes it as the last
    // argument.
    super(assetContextFactory, SPEC_REQUEST, SPEC_RESPONSE, FIELD_SPEC_CORRELATIONSCHEME);
  }
  
  @Override
  public String getType()
  {
    return "javax.jms.Message";
  }

  @Override
  public Operation<Message> deepClone()
  {
    return copyTo(new JmsTopicRecorder());
  }

  @Override
  protected JmsReceiveOperation createReceiver(AssetContext context, TestExec testExec, JmsReceiveOperation receiveOp) throws LisaException {
    // Hands back the receive operation it was given rather than building a new one, so context and
    // testExec are not consulted.
    return receiveOp;
  }

  @Override
  protected Payload<? extends Message> getOriginalPayload(AssetContext context, Payload<? extends Message> payload) throws LisaException {
    // Identity mapping, which means the payload the base class passes in is treated as the
    // original.
    return payload;
  }

  @Override
  protected AbstractPayloadCorrelationScheme<Message, Destination> createPayloadCorrelationScheme() {
    // Returns a new scheme instance on every call.
    return new JmsPayloadCorrelationScheme();
  }

  @Override
  protected JmsReceiveOperation createReceiveOperation()
  {
    // Each create method returns a new JMS operation per call, so no operation instance is shared
    // between recordings.
    return new JmsReceiveOperation();
  }
  
  @Override
  protected JmsSendOperation createSendOperation()
  {
    return new JmsSendOperation();
  }
  
  @Override
  protected JmsMultiReceiveOperation createMultiReceiveOperation()
  {
    return new JmsMultiReceiveOperation();
  }
  
  @Override
  protected JmsMultiSendOperation createMultiSendOperation()
  {
    return new JmsMultiSendOperation();
  }
}
