/*
 * Direct-exchange form of the reply-to and routing-key correlation. It accepts only exchanges
 * declared as "direct". When the receiving queue has no exchange, it supplies the broker's
 * built-in "amq.direct" exchange on the queue's own channel. A direct exchange matches routing
 * keys exactly, so each correlation id binds the queue to messages carrying that exact key.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.rabbitmq.ExchangeInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.AbstractRabbitMqQueueAsset;
import com.obvelor.lisa.messaging.providers.rabbitmq.asset.RabbitMqExchangeAsset;
import com.obvelor.lisa.test.LisaException;

/**
 * Registers the scheme under tag "RabbitMqDirect" for all four correlation plugin roles and for
 * the MessageInfo operation type.
 */
@OperationClass(type="com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",tag="RabbitMqDirect",pluginTypes={CorrelationScheme.class,ClientCorrelationScheme.class,ServiceCorrelationScheme.class,ClientServiceCorrelationScheme.class},categoryI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",typeI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq",classI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.direct.name",descriptionI18N="com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.direct.desc")
public class RabbitMqDirectCorrelationScheme extends AbstractRabbitMqDirectTopicCorrelationScheme {
  @NonNls
  public static final String TAG="RabbitMqDirect";
  // copyTo carries this instance's configuration into a fresh scheme, so the clone shares no
  // mutable state with the original.
  public Operation<MessageInfo> deepClone(){
    return copyTo(new RabbitMqDirectCorrelationScheme());
  }
  // An exchange that is not a RabbitMqExchangeAsset passes unchecked. A RabbitMqExchangeAsset with
  // any declare type other than "direct", including null, throws.
  protected void checkExchangeType(Asset<? extends ExchangeInfo> exch) throws LisaException {
    if (((exch instanceof RabbitMqExchangeAsset))&&(!"direct".equals(((RabbitMqExchangeAsset)exch).getDeclareType())))
      throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqDirectCorrelationScheme.str.0"),null);
  }
  // The exchange is new on every call and shares the queue's channel. The progress status is only
  // reported when a callback is given.
  protected Asset<? extends ExchangeInfo> buildDefaultExchangeAsset(AssetContext context,AbstractRabbitMqQueueAsset queue,ProgressCallback pc){
    if (pc!=null){
      pc.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqDirectCorrelationScheme.str.1",new String[]{"amq.direct"}));
    }
    RabbitMqExchangeAsset rabbitMqExchangeAsset=new RabbitMqExchangeAsset();
    rabbitMqExchangeAsset.setExchangeName("amq.direct");
    rabbitMqExchangeAsset.setDeclareType("direct");
    rabbitMqExchangeAsset.setChannel(queue.getChannel());
    return rabbitMqExchangeAsset;
  }
}
