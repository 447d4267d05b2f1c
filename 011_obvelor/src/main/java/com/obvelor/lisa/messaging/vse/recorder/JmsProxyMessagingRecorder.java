/*
 * Adapts the generic proxy recorder to JMS by fixing its payload type to javax.jms.Message, its
 * destination type to javax.jms.Destination, and its operations to the Jms send, receive, multi
 * and passthrough classes. The static specs describe four message slots, two reply-to destinations
 * and a correlation scheme. Both constructors hand all seven specs to the superclass, and the
 * create methods give it fresh JMS operations to work with. The annotation registers the class as
 * both a plain and a passthrough messaging recorder.
 */
package com.obvelor.lisa.messaging.vse.recorder;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.ModuleMessaging;
import com.obvelor.lisa.messaging.asset.JmsAssetConstants;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.jms.JmsMultiReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsMultiSendOperation;
import com.obvelor.lisa.messaging.jms.JmsPassthroughOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.messaging.jms.JmsSendOperation;

import javax.jms.Destination;
import javax.jms.Message;

/**
 * Proxy messaging recording for Jms messaging systems
 */
@OperationClass(tag = JmsProxyMessagingRecorder.TAG, type = "javax.jms.Message", pluginTypes = {MessagingRecorder.class, PassthroughMessagingRecorder.class},
    categoryI18N = "Messaging",
    typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
    classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#"
        + "autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.12",
    descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#" + "autogen.messaging.vse.recorder.ProxyMessagingRecorder.str.13")
public class JmsProxyMessagingRecorder
  extends AbstractProxyMessagingRecorder<Message, Destination, JmsSendOperation, JmsReceiveOperation, JmsMultiSendOperation, JmsMultiReceiveOperation, JmsPassthroughOperation>
{
  // Referenced by the @OperationClass tag attribute, so it has to stay a compile-time constant.
  @NonNls
  public static final String TAG = "ProxyMessagingRecorder";
  // Holds this class's fully qualified name as a literal, so it does not follow a rename or move
  // of the class.
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.vse.recorder.JmsProxyMessagingRecorder";
  // Among the four message specs, the proxy request and the live response are bound to
  // JmsReceiveOperation, while the live request and the proxy response are bound to
  // JmsSendOperation.
  public static final SpecOperation<Message, JmsReceiveOperation> SPEC_PROXY_REQUEST = new SpecOperation<Message, JmsReceiveOperation>(
      "ProxyRequest",
      "javax.jms.Message",
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.RequestData.str.0"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.RequestData.str.1"),
      Spec.CATEGORY_BASIC,
      JmsReceiveOperation.class);
  public static final SpecOperation<Message, JmsSendOperation> SPEC_LIVE_REQUEST = new SpecOperation<Message, JmsSendOperation>(
      "LiveRequest",
      "javax.jms.Message",
      ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.6"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.RequestData.str.2"),
      Spec.CATEGORY_BASIC,
      JmsSendOperation.class);
  public static final SpecOperation<Message, JmsSendOperation> SPEC_PROXY_RESPONSE = new SpecOperation<Message, JmsSendOperation>(
      "ProxyResponse",
      "javax.jms.Message",
      ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.10"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.0"),
      Spec.CATEGORY_BASIC,
      JmsSendOperation.class);
  public static final SpecOperation<Message, JmsReceiveOperation> SPEC_LIVE_RESPONSE = new SpecOperation<Message, JmsReceiveOperation>(
      "LiveResponse",
      "javax.jms.Message",
      ModuleMessaging.resources.get("autogen.messaging.jms.JmsPassthroughOperation.str.8"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.1"),
      Spec.CATEGORY_BASIC,
      JmsReceiveOperation.class);
  // Both reply-to specs are advanced-category assets whose type string equals the value returned
  // by getDestinationType.
  public static final SpecAsset<Destination> SPEC_CLIENT_REPLYTO = new SpecAsset<Destination>(
      "ClientReplyTo",
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.2"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.3"),
      Spec.CATEGORY_ADVANCED,
      false,
      "javax.jms.Destination");
  public static final SpecAsset<Destination> SPEC_SERVICE_REPLYTO = new SpecAsset<Destination>(
      "ServiceReplyTo",
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.4"),
      ModuleMessaging.resources
          .get("autogen.messaging.vse.recorder.ProxyMessagingRecorder.ResponseData.str.5"),
      Spec.CATEGORY_ADVANCED,
      false,
      "javax.jms.Destination");
  // Unlike the topic recorder's private correlation spec, this one is public and typed to
  // ClientServiceCorrelationScheme rather than the general CorrelationScheme.
  public static final SpecOperation<Message, ClientServiceCorrelationScheme<Message>> FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation<Message, ClientServiceCorrelationScheme<Message>>(
      "CorrelationScheme",
      "javax.jms.Message",
      ModuleMessaging.resources
          .get("autogen.messaging.jms.JmsSendReceiveOperation.str.2"),
      ModuleMessaging.resources
          .get("autogen.messaging.jms.JmsSendReceiveOperation.str.3"),
      Spec.CATEGORY_BASIC,
      ClientServiceCorrelationScheme.class);
  
  static {
    // Static initializers run in textual order, so the four specs above already exist when this
    // block runs. Only the message specs are marked as requiring a value, and the reply-to and
    // correlation specs keep their defaults.
    SPEC_PROXY_REQUEST.setRequiresValue(true);
    SPEC_LIVE_REQUEST.setRequiresValue(true);
    SPEC_PROXY_RESPONSE.setRequiresValue(true);
    SPEC_LIVE_RESPONSE.setRequiresValue(true);
  }

  public JmsProxyMessagingRecorder()
  {
    // deepClone builds its copy through this constructor, so the fresh instance starts with the
    // default singleton factory before copyTo runs.
    this(DefaultAssetContextFactory.getInstance());
  }
  
  public JmsProxyMessagingRecorder(AssetContextFactory assetContextFactory)
  {
    // The spec arguments are passed positionally, so their order must match the superclass
    // constructor. Every instance shares the same static spec objects.
    super(SPEC_PROXY_REQUEST, SPEC_LIVE_REQUEST, SPEC_PROXY_RESPONSE, SPEC_LIVE_RESPONSE, SPEC_CLIENT_REPLYTO, SPEC_SERVICE_REPLYTO, FIELD_SPEC_CORRELATIONSCHEME, assetContextFactory);
  }
  
  @Override
  protected boolean isTemp(Asset<? extends Destination> dest) 
  {
    // Delegates the temporary-destination test to the shared JMS asset constants.
    return JmsAssetConstants.isTemp(dest);
  }
  
  @Override
  protected JmsReceiveOperation createReceiveOperation()
  {
    // Returns a new operation on every call, so callers never share receive state.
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

  @Override
  protected JmsPassthroughOperation createPassthroughOperation()
  {
    return new JmsPassthroughOperation();
  }

  @Override
  protected String getDestinationType()
  {
    // Must agree with the destination type string declared on both reply-to specs.
    return "javax.jms.Destination";
  }

  @Override
  public Operation<Message> deepClone()
  {
    // Starts from a freshly constructed recorder and lets copyTo transfer this instance's state
    // onto it.
    return copyTo(new JmsProxyMessagingRecorder());
  }
  
  @Override
  public String getType()
  {
    // Matches the type attribute of the @OperationClass annotation and the payload type string of
    // every spec.
    return "javax.jms.Message";
  }
}
