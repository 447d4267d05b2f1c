/*
 * Publishes one message to a RabbitMQ exchange as a test step. doExecute opens the channel and
 * destination queue assets through the asset runtime and builds the message from the payload
 * parameter. It then derives the exchange and routing key from the queue info and calls
 * basicPublish. Afterwards it reads the sent message back as a payload to raise test events, and a
 * finally block closes whatever was opened. The delayed flag, set before execution, is shared with
 * sendPayloadBodyEvents and withholds the test exec from payload extraction and the node events.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.operation;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridDisplayRule;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.messaging.MessagingHelper;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import com.obvelor.lisa.test.TestEvent;

/**
 * Operation to send a message to a RabbitMq queue.
 */
@OperationClass(
    tag = RabbitMqSendOperation.TAG,
    type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo", // NON-NLS
    categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq", // NON-NLS
    typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq", // NON-NLS
    classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.send.name", // NON-NLS
    descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.send.desc") // NON-NLS
public class RabbitMqSendOperation extends AbstractRabbitMqOperation {
  @NonNls
  public static final String TAG = "RabbitMqSendOperation";
  /**
   * Spec for the destination queue, handed to the superclass constructor; doExecute opens the
   * QueueInfo it holds to find the exchange, routing key and queue name.
   */
  public static final SpecAsset<QueueInfo> SPEC_DESTINATION_QUEUE = new SpecAsset<QueueInfo>("Queue", // NON-NLS
                                                                                             ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendOperation.str.0"),
                                                                                             ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendOperation.str.1"),
                                                                                             Spec.CATEGORY_BASIC,
                                                                                             true,
                                                                                             "com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo"); // NON-NLS
  /**
   * When true, doExecute passes null instead of the test exec to payload extraction, and
   * sendPayloadBodyEvents skips the node-message and request events; the VSE log entry is still
   * written.
   */
  private boolean delayed;

  public RabbitMqSendOperation() {
    super(SPEC_DESTINATION_QUEUE);
  }

  /**
   * Parameters of this operation, built from the spec fields held by the superclass, with the
   * destination queue first and the message payload last.
   */
  protected List<? extends SpecParameter<?, ?>> createSpecParameterList() {
    return Arrays.asList(destinationQueue, replyToQueue, replyToKey, channel, runtimeScope, message);
  }

  @Override
  public void setDelayed(boolean delayed) {
    this.delayed = delayed;
  }

  @Override
  public Operation<MessageInfo> deepClone() {
    // A fresh instance is needed so the copy keeps this concrete type; copyTo fills it from this
    // operation.
    return copyTo(new RabbitMqSendOperation());
  }

  @Override
  public boolean isSend() {
    return true;
  }

  @Override
  public boolean isReceive() {
    return false;
  }

  @Override
  protected void linkAutomaticAssets() {
    super.linkAutomaticAssets();
  }

  @Override
  public void linkAutomaticAssets(SpecOperation<MessageInfo, ? extends MessagingOperation<MessageInfo, QueueInfo>> otherOp) {
    @SuppressWarnings("unchecked")
    final MessagingOperation<MessageInfo, QueueInfo> op = otherOp.getValue();
    if (op != null) {
      // The reply-to queue takes its value from the other operation's destination spec, so it
      // follows whatever destination that operation targets; if the other operation has no value
      // yet, only the superclass linking runs.
      replyToQueue.setAutopopulateSource(op.getDestinationSpec(), (SpecOperation<?, ?>[]) new SpecOperation[]{otherOp});
    }
    super.linkAutomaticAssets(otherOp);
  }

  @Override
  public MessagingOperation<MessageInfo, QueueInfo> toSendOperation() {
    return this;
  }

  @Override
  public MessagingOperation<MessageInfo, QueueInfo> toReceiveOperation() {
    // Null marks that this operation has no receive half, so callers must check for it.
    return null;
  }

  @Override
  protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
    // The cast assumes the superclass editor is a SpecPayloadEditorPluginImpl; any other type
    // would throw ClassCastException here.
    final SpecPayloadEditorPluginImpl editor = (SpecPayloadEditorPluginImpl) super.getEditorPlugin(context, readOnly);
    // An appended rule receives the result of the earlier rules as previousResult and may override
    // it.
    editor.getRuleSet().appendDisplayRule(new GridDisplayRule() {
      @Override
      public GridDisplayMode getDisplayMode(SpecParameter parameter, SpecParameterContainer container,
                                            @Nullable GridDisplayMode previousResult) {
        // NONE from an earlier rule wins, so a hidden parameter is never brought back.
        if (previousResult == GridDisplayMode.NONE) {
          return previousResult;
        }
        // Only the parameter tagged "Message" is forced to EMBEDDED; every other parameter keeps
        // the earlier result, which may be null.
        if ("Message".equals(parameter.getTag())) { // NON-NLS // HACK
          return GridDisplayMode.EMBEDDED;
        }
        return previousResult;
      }
    });

    return editor;
  }

  @Override
  protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress)
      throws LisaException {
    // Before linking, a queue asset of the RabbitMQ queue asset type is switched to exchange-only;
    // other asset types are left as they are.
    if (destinationQueue.getValue() instanceof AbstractRabbitMqQueueAsset) {
      ((AbstractRabbitMqQueueAsset) destinationQueue.getValue()).setExchangeOnly(true);
    }

    super.doLinkEvaluate(context, testExec, progress);
  }

  @Override
  protected MessageInfo doExecute(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progress)
      throws LisaException {
    // mandatory asks the broker to return a message that no queue matches instead of dropping it;
    // both flags go to basicPublish below.
    @SuppressWarnings("ConstantConditions")
    final boolean mandatory = true;
    @SuppressWarnings("ConstantConditions")
    final boolean immediate = false;

    // Both are declared outside the try so the finally block can close whichever of them was
    // actually opened.
    QueueInfo queueInfo = null;
    Channel channel = null;

    try {
      // Opening the channel reports progress over the first half, 0 to 0.5.
      channel = (Channel) context.getAssetRuntime().openAsset(context, this.channel.getValue(), ProgressUtils.wrap(progress, 0, 0.5));

      queueInfo =
          (QueueInfo) context.getAssetRuntime().openAsset(context, destinationQueue.getValue(), null); // no progress

      // Reply-to key and asset are pushed into the payload before createInstance so the built
      // message carries them; this only happens for RabbitMQ payloads.
      if (message.getValue() instanceof RabbitMqMessagePayload) {
        ((RabbitMqMessagePayload) message.getValue())
            .setReplyToKey(getReplyToKey());
        ((RabbitMqMessagePayload) message.getValue()).setReplyToAsset(replyToQueue.getValue());
      }

      // The local message shadows the field, which is why the field is reached through
      // this.message; building reports progress from 0.5 to 0.6.
      final MessageInfo message = this.message.getValue().createInstance(context, ProgressUtils.wrap(progress, 0.5, 0.6));

      // No exchange gives the empty string, which is AMQP's default exchange; that exchange routes
      // by queue name.
      final String exchange = queueInfo.getExchange() != null ? queueInfo.getExchange().getExchangeName() : "";
      // Without an explicit routing key the queue name is used, which matches the default exchange
      // case above.
      final String routingKey = queueInfo.getRoutingKey() != null ? queueInfo.getRoutingKey() : queueInfo.getQueueName();
      // Display name only: exchange "orders" with key "new" gives "orders:new", while no exchange
      // with queue "q1" gives just "q1".
      final String destName = exchange.length() > 0 ? (exchange + ':' + routingKey) : routingKey;
      if (progress != null) {
        progress.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendOperation.str.2", destName));
      }
      // The target event needs a test exec and is skipped in quiet mode.
      if (testExec != null && !isQuiet()) {
        sendTargetEvent(testExec, this.channel.getValue(), destName);
      }
      // Publish failures, checked or runtime, become a LisaException naming the destination asset
      // and the cause message; the finally block still closes both assets.
      try {
        channel.basicPublish(exchange, routingKey, mandatory, immediate, // TODO not sure about these settings..
            message.getProps(), message.getBody());
      } catch (IOException | RuntimeException e) {
        throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendOperation.str.3", AssetUtils.getAssetName(context, destinationQueue.getValue()),
                                                           e.getMessage()), e);
      }

      // The sent message is read back through the payload registry so its body can be reported in
      // events.
      @SuppressWarnings("unchecked")
      Payload<? extends MessageInfo> payload =
          context.getPayloadClassRegistry().readPayloadFromObject(context, message);
      final Object payloadBody =
          AssetUtils
              .extractPayloadAndProps((delayed ? null : testExec), "lisa.rmq.Send", message, payload, // NON-NLS
                                      isQuiet());
      if (testExec != null) {
        sendPayloadBodyEvents(testExec, payloadBody);
      }

      // Returns the built MessageInfo, not the payload read back from it.
      return message;
    } finally {
      // Closing runs in reverse order of opening: the queue without progress, then the channel
      // reporting 0.8 to 1.0.
      if (queueInfo != null) {
        context.getAssetRuntime().closeAsset(context, destinationQueue.getValue(), queueInfo, null); // no progress
      }
      if (channel != null) {
        context.getAssetRuntime().closeAsset(context, this.channel.getValue(), channel, ProgressUtils.wrap(progress, 0.8, 1.0));
      }
    }
  }

  /**
   * Raises a node-target event naming the destination and the channel asset, using message text
   * from the ESB module's resources.
   */
  private static void sendTargetEvent(TestExec testExec, Asset<? extends Channel> producerAsset, String destName) {
    testExec.raiseEvent(TestEvent.EVENT_NODE_TARGET, testExec.getCurrentNodeName(),
                        ModuleESB.resources.get("autogen.jms.JMSEngine.str.2",
                                                destName, AssetUtils.getAssetName(producerAsset)));
  }


  private void sendPayloadBodyEvents(TestExec testExec, final Object payloadBody) {
    // Only a String body raises events; any other body type is ignored.
    if (payloadBody instanceof String) {
      String payloadString = (String) payloadBody;
      if (!delayed) {
        testExec.raiseEvent(TestEvent.EVENT_NODEMSG, testExec.getCurrentNodeName() + ": Sent Payload", payloadString); // NON-NLS
        testExec.raiseEvent(TestEvent.EVENT_REQUEST, testExec.getCurrentNodeName(), payloadString, false);
      }

      // This VSE log entry is written whether or not the operation is delayed.
      if (MessagingHelper.isVSE(testExec)) {
        VSE.info(testExec, "Sent Message payload", payloadString); // NON-NLS
      }
    }
  }

  /**
   * equals and hashCode both delegate to the superclass, so they stay consistent with each other.
   */
  @Override
  public boolean equals(Object o) {
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
