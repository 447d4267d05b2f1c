/*
 * Correlates RabbitMQ requests and replies by putting a correlation id in the request's reply-to
 * key and reading it back as the routing key of a message's destination queue. On the receive
 * side, setFilter binds the receiving queue to an exchange, using the id as the routing key. If
 * the queue has no exchange, setFilter first builds a default one through a subclass hook and
 * attaches it; an existing exchange is checked through a second hook. On the send side, the id
 * goes into the send operation's reply-to key. The doGet and doSet pairs read and write those same
 * two places on a payload.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.correlation;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.messaging.correlation.AbstractCidCorrelationScheme;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.operation.RabbitMqSendOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.LisaException;

import java.util.Arrays;

public abstract class AbstractRabbitMqDirectTopicCorrelationScheme extends AbstractCidCorrelationScheme<MessageInfo,RabbitMqMessagePayload> {
  /**
   * Advanced boolean setting named "ReuseCorrelationId", offered as exactly two labelled choices
   * that map to false and true.
   */
  private static final SpecPayload<Boolean> FIELD_SPEC_REUSE_CID=(SpecPayload)new SpecEnumPayload.BooleanSpec("ReuseCorrelationId",ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.0"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.1"),Spec.CATEGORY_ADVANCED,Arrays.asList(new FieldValueSpecImpl[]{new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.2"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.3"),Boolean.valueOf(false)),new FieldValueSpecImpl(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.4"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.5"),Boolean.valueOf(true))}));
  /**
   * Advanced free-text setting named "ManualValue"; unlike the headers scheme's request name, it
   * is not marked as requiring a value.
   */
  private static final SpecPayload<String> FIELD_SPEC_MANUAL_VALUE=(SpecPayload)new SpecStringPayload("ManualValue",ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.6"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.AbstractRabbitMqDirectTopicCorrelationScheme.str.7"),Spec.CATEGORY_ADVANCED);
  public AbstractRabbitMqDirectTopicCorrelationScheme(){
    // The same two static spec objects are passed on every construction.
    super(RabbitMqMessagePayload.class,FIELD_SPEC_REUSE_CID,FIELD_SPEC_MANUAL_VALUE);
  }
  /**
   * Returns the MessageInfo class name, the same value the subclasses declare as their
   * OperationClass type.
   */
  public String getType(){
    return MessageInfo.class.getName();
  }
  /**
   * Subclass hook that must throw LisaException when the exchange is not of the kind the scheme
   * routes with.
   */
  protected abstract void checkExchangeType(Asset<? extends ExchangeInfo> exchange) throws LisaException;
  /**
   * Acts only on a RabbitMqReceiveOperation whose destination is an AbstractRabbitMqQueueAsset;
   * any other operation or destination returns without changes or errors.
   */
  protected void setFilter(AssetContext ac,RuntimeOperation<MessageInfo> operation,String id,ProgressCallback pc) throws LisaException {
    if (operation instanceof RabbitMqReceiveOperation){
      RabbitMqReceiveOperation rmqOp=(RabbitMqReceiveOperation)operation;
      Asset<? extends QueueInfo> qInfo=rmqOp.getDestinationAsset();
      if (qInfo instanceof AbstractRabbitMqQueueAsset){
      AbstractRabbitMqQueueAsset queue=(AbstractRabbitMqQueueAsset)qInfo;
      Asset<? extends ExchangeInfo> exchange=queue.getExchange();
      // The built exchange is stored on the queue, so a later call finds it and takes the check
      // branch instead of building again.
      if (exchange==null){
        exchange=buildDefaultExchangeAsset(ac,queue,pc);
        queue.setExchange(exchange);
      }else {
        checkExchangeType(exchange);
      }
      checkExchangeType(exchange);
      // The correlation id becomes the binding key, so the queue is tied to messages published
      // with that routing key.
      queue.setRoutingKey(id);
      // Marks the queue for binding so that the exchange and routing key set above take effect on
      // receive.
      queue.setBindQueue(true);
      }
    }
  }
  /**
   * Subclass hook that supplies an exchange for a queue that has none; pc may be null and must be
   * null-checked by implementations.
   */
  protected abstract Asset<? extends ExchangeInfo> buildDefaultExchangeAsset(AssetContext ac,AbstractRabbitMqQueueAsset queue,ProgressCallback pc);
  /**
   * Only a RabbitMqSendOperation receives the id, stored as its reply-to key; other operation
   * types are ignored silently.
   */
  protected void setRequestCorrelationId(AssetContext context,RuntimeOperation<MessageInfo> operation,String id) throws LisaException {
    if (operation instanceof RabbitMqSendOperation){
      RabbitMqSendOperation opi=(RabbitMqSendOperation)operation;
      opi.setReplyToKey(id);
    }
  }
  /**
   * Reads the reply-to key written by doSetRequestID; returns whatever the payload holds,
   * including null.
   */
  protected String doGetRequestID(AssetContext context,RabbitMqMessagePayload message) throws LisaException {
    return message.getReplyToKey();
  }
  /**
   * Returns true in every case, because the reply-to key is a field of the payload itself.
   */
  protected boolean doSetRequestID(AssetContext context,RabbitMqMessagePayload message,String id) throws LisaException {
    message.setReplyToKey(id);
    return true;
  }
  protected String doGetResponseID(AssetContext context,RabbitMqMessagePayload message) throws LisaException {
    // The check here is against RabbitMqQueueAsset, while setFilter accepts any
    // AbstractRabbitMqQueueAsset.
    Asset<? extends QueueInfo> qInfo=message.getDestinationAsset();
    if ((qInfo instanceof RabbitMqQueueAsset)){
      RabbitMqQueueAsset queue=(RabbitMqQueueAsset)qInfo;
      return queue.getRoutingKey();
    }
    // Returns null when the destination is not a RabbitMqQueueAsset, including when there is no
    // destination.
    return null;
  }
  protected boolean doSetResponseID(AssetContext context,RabbitMqMessagePayload message,String id) throws LisaException {
    Asset<? extends QueueInfo> qInfo=message.getDestinationAsset();
    if ((qInfo instanceof RabbitMqQueueAsset)){
      ((RabbitMqQueueAsset)qInfo).setRoutingKey(id);
      return true;
    }
    // False tells the caller the id was not stored, because the payload's destination is not a
    // RabbitMqQueueAsset.
    return false;
  }
}
