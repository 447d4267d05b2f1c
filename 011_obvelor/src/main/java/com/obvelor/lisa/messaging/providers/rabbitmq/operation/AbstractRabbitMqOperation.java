/*
 * Base for RabbitMQ messaging operations. It holds the spec fields an operation edits (destination
 * queue, reply-to queue and key, channel and message) and implements the MessagingOperation
 * accessors over them. The channel spec autopopulates from the destination. Each time a different
 * payload is set, the message spec links the RabbitMqMessagePayload's destination and reply-to
 * specs to this operation's, so those fields follow the operation. The test-node and Pathfinder
 * hooks are not supported here, and the VSE carrier hooks do nothing.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.operation;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.InstanceDifferentiatedAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.AbstractRuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.DelegateMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqAssetConstants;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.rabbitmq.client.Channel;

import java.io.PrintWriter;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRabbitMqOperation extends AbstractRuntimeOperation<MessageInfo> implements MessagingOperation<MessageInfo, QueueInfo> {

  private static final Log logger = LogFactory.getLog(AbstractRabbitMqOperation.class);

  //Static Asset Specifications

  private static final SpecAsset<Channel> SPEC_CHANNEL = RabbitMqAssetConstants.SPEC_CHANNEL.cloneMetaData();

  /**
   * Template for the message field: a RabbitMqMessagePayload of type MessageInfo in the basic
   * category. Each instance builds its own spec from it.
   */
  private static final SpecPayload<MessageInfo> SPEC_MESSAGE = new SpecPayload<>(
      "Message",
      "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.AbstractRabbitMqOperation.str.0"),
      ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.AbstractRabbitMqOperation.str.1"),
      Spec.CATEGORY_BASIC,
      true,
      RabbitMqMessagePayload.class,
      null);

  static{
    // Runs once on the shared template, before any instance clones it during field initialization.
    SPEC_CHANNEL.setCategory(Spec.CATEGORY_ADVANCED);
  }

  //Fields


  protected final SpecAsset<QueueInfo> replyToQueue = RabbitMqAssetConstants.SPEC_REPLYTO_QUEUE.cloneMetaData();
  protected final SpecPayload<String> replyToKey = RabbitMqAssetConstants.SPEC_REPLYTO_KEY.cloneMetaData();
  /**
   * Cloned in the constructor from the spec the subclass passes, so each instance owns its
   * destination spec.
   */
  protected final SpecAsset<QueueInfo> destinationQueue;
  protected final SpecAsset<Channel> channel = SPEC_CHANNEL.cloneMetaData();
  protected final SpecPayload<MessageInfo> message = new SpecPayload<MessageInfo>(SPEC_MESSAGE){
    @Override
    public void setValue(Payload<? extends MessageInfo> newValue) {
      // An identity check: setting the same payload again skips relinking, and a different payload
      // is linked to this operation's destination and reply-to specs.
      if(newValue != getValue()){
        super.setValue(newValue);
        linkAutomaticAssets();
      }
    }

    @Override
    public void evaluate(AssetContext stat, TestExec exec, ProgressCallback status) throws LisaException {
      // With no message set, evaluation is skipped instead of running on null.
      if(getValue() == null){
        return;
      }
      super.evaluate(stat, exec, status);
    }
  };

  /**
   * Has three states. Null means not set, which isResponse reports as false and isResponseIsSet
   * tells apart. It is transient, so serialization leaves it out.
   */
  private transient Boolean isResponse;

  //Constructors
  protected AbstractRabbitMqOperation(SpecAsset<QueueInfo> destinationQueue) {
    this.destinationQueue = destinationQueue.cloneMetaData();
    // The channel spec takes its value from the destination spec, so the destination field must be
    // assigned first, as the line above does.
    this.channel.setAutopopulateSource(this.destinationQueue);

  }

  @Override
  public String getType() {
    return "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo";
  }

  public String getPrefix(AssetContext aContext) {
    // Example: a destination prefix "q1" and an operation named "send" give "q1.send".
    return aContext.getAssetPrefixRegistry().getPrefix(aContext, getDestinationAsset()) + "." + getName();
  }


  //Getters/Setters

  public Asset<?> getChannel() {
    return channel.getValue();
  }

  public void setChannel(Asset<? extends Channel> channel){
    this.channel.setValue(channel);
  }

  public void setDestination(Asset<? extends QueueInfo> destination){
    this.destinationQueue.setValue(destination);
  }

  @Override
  public SpecAsset<QueueInfo> getDestinationSpec() {
    return this.destinationQueue;
  }

  @Override
  public Asset<? extends QueueInfo> getDestinationAsset() {
    return this.destinationQueue.getValue();
  }

  @Override
  public void setDestinationAsset(Asset<? extends QueueInfo> newDestination) {
    this.destinationQueue.setValue(newDestination);
  }

  @Override
  public Asset<? extends QueueInfo> getReplyToAsset() {
    return this.replyToQueue.getValue();
  }

  @Override
  public void setReplyToAsset(Asset<? extends QueueInfo> replyTo) {
    this.replyToQueue.setValue(replyTo);
  }

  @Override
  public void setReplyToAssetAutomatic(boolean method) {
    this.replyToQueue.setAutomatic(method);
  }

  public String getReplyToKey() {
    return replyToKey.getValueInstance();
  }

  public void setReplyToKey(String replyToKey) {
    this.replyToKey.setValueInstance(replyToKey);
  }

  @Override
  public Asset<?> getMainAsset() {
    // The channel, not the destination, is reported as the main asset.
    return channel.getValue();
  }

  @Override
  public void setMessage(Payload<? extends MessageInfo> payload) {
    this.message.setValue(payload);
  }

  @Override
  public Payload<? extends MessageInfo> getMessage() {
    return this.message.getValue();
  }

  @Override
  public void setMessagePayload(AssetContext aContext, Object aPayload) {
    // This only makes sure a message exists, creating an empty RabbitMqMessagePayload when none is
    // set.
    if(this.message.getValue() == null){
      this.message.setValue(new RabbitMqMessagePayload());
    }
  }

  @Override
  public Object getMessagePayload() {
    // Returns a new instance of the inner payload's value, built with no context. Another message
    // type, a missing inner payload, or a LisaException (logged) gives null.
    if(this.message.getValue() instanceof RabbitMqMessagePayload){
      Payload<?> innerPayload = ((RabbitMqMessagePayload) this.message.getValue()).getInnerPayload();
      if(innerPayload == null){
        return null;
      }
      try {
        return innerPayload.createInstance(null, null);
      } catch (LisaException e) {
        logger.error(e.getMessage(), e);
        return null;
      }
    }
    return null;
  }

  @Override
  public void setDelayed(boolean aDelayed) {
    //Ignored.
  }

  @Override
  public boolean isResponse() {
    return this.isResponse != null && this.isResponse;
  }

  @Override
  public boolean isResponseIsSet() {
    return this.isResponse != null;
  }

  @Override
  public void setIsResponse(boolean aResponse) {
    this.isResponse = aResponse;
  }

  @Override
  public boolean isTemp() {
    // True only when the destination is an AbstractRabbitMqQueueAsset flagged temp; any other
    // destination, or none, counts as not temporary.
    return this.destinationQueue.getValue() instanceof AbstractRabbitMqQueueAsset && ((AbstractRabbitMqQueueAsset)this.destinationQueue.getValue()).isTemp();
  }

  protected void linkAutomaticAssets() {
    // Only a RabbitMqMessagePayload exposes destination and reply-to specs, and after this they
    // take their values from this operation's specs.
    if(this.message.getValue() instanceof RabbitMqMessagePayload){
      RabbitMqMessagePayload specMessage = (RabbitMqMessagePayload) this.message.getValue();
      specMessage.getDestinationSpecAsset().setAutopopulateSource(this.destinationQueue);
      specMessage.getReplyToSpecAsset().setAutopopulateSource(this.replyToQueue);
    }
  }

  @Override
  public void linkAutomaticAssets(SpecOperation<MessageInfo, ? extends MessagingOperation<MessageInfo, QueueInfo>> partner) {
  }

  @Override
  public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList dataSet) throws LisaException {
    //Nothing to do
  }

  @Override
  public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec exec) {
    return false;
  }

  @Override
  protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly) {
    return new SpecPayloadEditorPluginImpl(context, this, readOnly) {
      @Override
      public void addToGrid(MutableGridManager addTo) {
        super.addToGrid(new DelegateMutableGridManager(addTo) {
          @Override
          public GridDisplayMode getDisplayMode(SpecParameter aParam, SpecParameterContainer aContainer, GridDisplayMode onElement) {
            GridDisplayMode displayMode = super.getDisplayMode(aParam, aContainer, onElement);
            // Hidden parameters stay hidden. Otherwise the Message parameter is shown embedded in
            // the grid, overriding the mode the delegate chose.
            if (displayMode == GridDisplayMode.NONE) {
              return displayMode;
            }

            if ("Message".equals(aParam.getTag())) {
              return GridDisplayMode.EMBEDDED;
            }
            return displayMode;
          }
        });
      }
    };
  }

  @Override
  public boolean equalsInstance(Object other) {
    // equalsPayload checks the class and the message; the class check makes the cast below valid.
    if (!equalsPayload(other)) {
      return false;
    }
    AbstractRabbitMqOperation that = (AbstractRabbitMqOperation) other;
    if (isSend() != that.isSend()) {
      return false;
    }
    if (isReceive() != that.isReceive()) {
      return false;
    }
    Asset<? extends QueueInfo> thisDestination = getDestinationAsset();
    InstanceDifferentiatedAsset<? extends QueueInfo> thisId = thisDestination instanceof InstanceDifferentiatedAsset ? (InstanceDifferentiatedAsset<? extends QueueInfo>) thisDestination : null;
    Asset<? extends QueueInfo> thatDestination = that.getDestinationAsset();
    InstanceDifferentiatedAsset<? extends QueueInfo> thatId = thatDestination instanceof InstanceDifferentiatedAsset ? (InstanceDifferentiatedAsset<? extends QueueInfo>) thatDestination : null;
    // Destinations are compared only when both are InstanceDifferentiatedAsset. If either is not,
    // the operations still count as equal.
    if (thisId != null && thatId != null && !thisId.equalsInstance(thatId)) {
      return false;
    }
    return true;
  }

  @Override
  public boolean equalsPayload(Object other) {
    if (this == other) return true;
    if (!(other instanceof AbstractRabbitMqOperation)) return false;

    AbstractRabbitMqOperation that = (AbstractRabbitMqOperation) other;

    // Only the message spec is compared. The destination is compared in equalsInstance alone, and
    // the channel and reply-to are never compared.
    if (!message.equals(that.message)) return false;

    return true;
  }



  /**
   * These test-node and Pathfinder hooks throw UnsupportedOperationException, while
   * readFromTestNode returns false.
   */
  @Override
  public TestNode createTestNode(AssetContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void writeToTestNode(AssetContext context, TestNode dest, ParameterList properties, ParameterList dataSet) throws LisaException {
    throw new UnsupportedOperationException();
  }

  public boolean readFromTestNode(AssetContext context, TestNode theTestNode, TestExec exec) {
    return false;
  }

  @Override
  public void writeToPathfinderXml(AssetContext context, PrintWriter pw, @Nullable MessageInfo receivePayload, Payload<? extends MessageInfo> savePayload) throws LisaException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String getPathfinderName() {
    throw new UnsupportedOperationException();
  }

}
