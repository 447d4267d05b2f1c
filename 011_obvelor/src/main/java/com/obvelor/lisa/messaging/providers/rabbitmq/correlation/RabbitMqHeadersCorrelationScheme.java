/*
 * Correlates RabbitMQ messages through named message headers instead of reply-to and routing keys.
 * The request id is stored in the payload's custom properties under the request property name. The
 * response id is stored under the response property name, or under the request name when no
 * response name is set. On receive, setFilter binds the queue to a headers exchange with a
 * property-name-to-id bind argument, supplying "amq.headers" when the queue has none.
 * preEvaluateOperations turns off the send operation's automatic reply-to asset once the base
 * pre-evaluation has run.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.spec.SpecStringPayload;
import com.obvelor.lisa.messaging.correlation.AbstractCidCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.operation.RabbitMqReceiveOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.operation.RabbitMqSendOperation;
import com.obvelor.lisa.messaging.providers.rabbitmq.payload.RabbitMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Registers under tag "RabbitMqHeaders" with the same four plugin roles as the direct scheme, but
 * extends the CID base directly rather than the direct/topic base.
 */
@OperationClass(type="com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",tag="RabbitMqHeaders",pluginTypes={CorrelationScheme.class,ClientCorrelationScheme.class,ServiceCorrelationScheme.class,ClientServiceCorrelationScheme.class},categoryI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",typeI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq",classI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.headers.name",descriptionI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.headers.desc")
public class RabbitMqHeadersCorrelationScheme extends AbstractCidCorrelationScheme<MessageInfo,RabbitMqMessagePayload> {
  @NonNls
  public static final String TAG="RabbitMqHeaders";
  // Per-instance spec taken from FIELD_SPEC_REQUEST_PROPERTY_NAME.cloneMetaData(); values are set
  // and read on this field, not on the static template.
  private final SpecPayload<String> requestPropertyName;
  private final SpecPayload<String> responsePropertyName;
  // Basic-category template for the request header name; the static block below marks it as
  // requiring a value.
  private static final SpecPayload<String> FIELD_SPEC_REQUEST_PROPERTY_NAME=(SpecPayload)new SpecStringPayload("RequestPropertyName",ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.0"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.1"),Spec.CATEGORY_BASIC);
  private static final SpecPayload<String> FIELD_SPEC_RESPONSE_PROPERTY_NAME;
  static {
    FIELD_SPEC_REQUEST_PROPERTY_NAME.setRequiresValue(true);
    // Advanced and optional; left unset, the request property name is used for responses as well.
    FIELD_SPEC_RESPONSE_PROPERTY_NAME=(SpecPayload)new SpecStringPayload("ResponsePropertyName",ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.2"),ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.3"),Spec.CATEGORY_ADVANCED);
  }
  @Override
  protected List<? extends SpecParameter<?,?>> createSpecParameterList(){
    // Lists the inherited manualValue and reuseCid specs first, then the two header-name specs, in
    // this fixed order.
    return Arrays.asList(new SpecPayload<?>[]{manualValue,reuseCid,requestPropertyName,responsePropertyName});
  }
  public RabbitMqHeadersCorrelationScheme(){
    // Only the payload class goes to the base constructor; this scheme supplies its parameter
    // specs through createSpecParameterList instead.
    super(RabbitMqMessagePayload.class);
    requestPropertyName=FIELD_SPEC_REQUEST_PROPERTY_NAME.cloneMetaData();
    responsePropertyName=FIELD_SPEC_RESPONSE_PROPERTY_NAME.cloneMetaData();
  }
  // The public accessors work on the raw stored value, while the private overloads that take an
  // AssetContext read it through that context.
  public void setRequestPropertyName(String prop){
    requestPropertyName.setValueInstance(prop);
  }
  public String getRequestPropertyName(){
    return requestPropertyName.getValueInstance();
  }
  public void setResponsePropertyName(String prop){
    responsePropertyName.setValueInstance(prop);
  }
  public String getResponsePropertyName(){
    return responsePropertyName.getValueInstance();
  }
  public String getType(){
    return MessageInfo.class.getName();
  }
  public Operation<MessageInfo> deepClone(){
    return copyTo(new RabbitMqHeadersCorrelationScheme());
  }
  // The flag is cleared after the base step runs, so it ends up false whatever that step did;
  // other send operation types are left as they are.
  public void preEvaluateOperations(AssetContext ac,TestExec te,RuntimeOperation<MessageInfo> send,RuntimeOperation<MessageInfo> recv,@Nullable ProgressCallback pc) throws LisaException {
    super.preEvaluateOperations(ac,te,send,recv,pc);
    if ((send instanceof RabbitMqSendOperation)){
      RabbitMqSendOperation aso=(RabbitMqSendOperation)send;
      aso.setReplyToAssetAutomatic(false);
    }
  }
  // Uses the same receive-operation and queue type gating as the direct/topic base, but binds on a
  // header argument instead of a routing key.
  protected void setFilter(AssetContext context,RuntimeOperation<MessageInfo> operation,String id,ProgressCallback pc) throws LisaException {
    if ((operation instanceof RabbitMqReceiveOperation)){
      RabbitMqReceiveOperation rmqOp=(RabbitMqReceiveOperation)operation;
      Asset<? extends QueueInfo> qInfo=rmqOp.getDestinationAsset();
      if ((qInfo instanceof AbstractRabbitMqQueueAsset)){
        AbstractRabbitMqQueueAsset queue=(AbstractRabbitMqQueueAsset)qInfo;
        Asset<? extends ExchangeInfo> exchange=queue.getExchange();
        // Only an exchange already on the queue is type-checked; one built here is always declared
        // "headers".
        if (exchange==null){
          exchange=buildDefaultExchangeAsset(context,queue,pc);
          queue.setExchange(exchange);
        }else {
          checkExchangeType(exchange);
        }
        // Example: no response name, request name "corrId" and id "42" give the bind argument
        // corrId=42, so the headers exchange routes messages carrying that header value to this
        // queue.
        String propName=getResponsePropertyName(context);
        queue.getBindArguments().setValueInstance(context,propName,id);
        queue.setBindQueue(true);
      }
    }
  }
  // A non-RabbitMqExchangeAsset passes. A RabbitMqExchangeAsset whose declare type is not exactly
  // "headers", including null, throws.
  protected void checkExchangeType(Asset<? extends ExchangeInfo> exch) throws LisaException {
    if (((exch instanceof RabbitMqExchangeAsset))&&(!"headers".equals(((RabbitMqExchangeAsset)exch).getDeclareType())))
      throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.4"),null);
  }
  // Builds a new "amq.headers" exchange asset on the queue's channel, reporting status only when a
  // callback is given.
  protected Asset<? extends ExchangeInfo> buildDefaultExchangeAsset(AssetContext context,AbstractRabbitMqQueueAsset queue,ProgressCallback pc){
    if (pc!=null){
      pc.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqHeadersCorrelationScheme.str.5",new String[]{"amq.headers"}));
    }
    RabbitMqExchangeAsset rabbitMqExchangeAsset=new RabbitMqExchangeAsset();
    rabbitMqExchangeAsset.setExchangeName("amq.headers");
    rabbitMqExchangeAsset.setDeclareType("headers");
    rabbitMqExchangeAsset.setChannel(queue.getChannel());
    return rabbitMqExchangeAsset;
  }
  private String getRequestPropertyName(AssetContext ac) throws LisaException {
    return requestPropertyName.getValueInstance(ac);
  }
  private String getResponsePropertyName(AssetContext context) throws LisaException {
    // Only a null value triggers the fallback; an empty string is returned as the property name.
    String propertyName=responsePropertyName.getValueInstance(context);
    // falls back to the request property name when no response property is set
    if (propertyName==null){
      propertyName=requestPropertyName.getValueInstance(context);
    }
    return propertyName;
  }
  protected String doGetRequestID(AssetContext context,RabbitMqMessagePayload message) throws LisaException {
    // A missing header yields null, and any non-string value is turned into text, so an Integer 7
    // becomes "7".
    Object val=message.getCustomProps().getValueInstance(context,getRequestPropertyName(context));
    return val==null?null:val.toString();
  }
  // Always returns true; the id is written as a custom property under the request name.
  protected boolean doSetRequestID(AssetContext context,RabbitMqMessagePayload message,String id) throws LisaException {
    message.getCustomProps().setValueInstance(context,getRequestPropertyName(context),id);
    return true;
  }
  protected String doGetResponseID(AssetContext context,RabbitMqMessagePayload message) throws LisaException {
    // Looks the id up under the response name, falling back to the request name through
    // getResponsePropertyName.
    Object val=message.getCustomProps().getValueInstance(context,getResponsePropertyName(context));
    return val==null?null:val.toString();
  }
  // Always returns true. With no response name set, this writes to the same custom property as
  // doSetRequestID.
  protected boolean doSetResponseID(AssetContext context,RabbitMqMessagePayload message,String id) throws LisaException {
    message.getCustomProps().setValueInstance(context,getResponsePropertyName(context),id);
    return true;
  }
}
