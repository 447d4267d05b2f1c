/*
 * Supplies the topic-specific parts of a RabbitMQ direct/topic correlation scheme: a check that an
 * exchange asset is declared with type topic, and a default exchange asset for RabbitMQ's
 * predeclared amq.topic exchange. The rest of the behaviour comes from
 * AbstractRabbitMqDirectTopicCorrelationScheme.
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

@OperationClass(
    tag = RabbitMqTopicCorrelationScheme.TAG,
    type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
    pluginTypes = {
        CorrelationScheme.class,
        ClientCorrelationScheme.class,
        ServiceCorrelationScheme.class,
        ClientServiceCorrelationScheme.class},
    categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq",
    typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq",
    classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.topic.name",
    descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.correlation.topic.desc")
public class RabbitMqTopicCorrelationScheme extends AbstractRabbitMqDirectTopicCorrelationScheme{

  @NonNls
  public static final String TAG = "RabbitMqTopic";

  @Override
  public Operation<MessageInfo> deepClone() {
    return copyTo(new RabbitMqTopicCorrelationScheme());
  }

  @Override
  protected void checkExchangeType(Asset<? extends ExchangeInfo> exchangeAsset) throws LisaException {
    // Only RabbitMqExchangeAsset instances are checked, and any other ExchangeInfo asset passes. A
    // declared type that is not exactly "topic" (case-sensitive, null included) raises a
    // LisaException.
    if(exchangeAsset instanceof RabbitMqExchangeAsset && !"topic".equals(((RabbitMqExchangeAsset) exchangeAsset).getDeclareType())){
      throw new LisaException(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqTopicCorrelationScheme.str.0"), null);
    }
  }

  @Override
  protected Asset<? extends ExchangeInfo> buildDefaultExchangeAsset(AssetContext assetContext, AbstractRabbitMqQueueAsset targetAsset, ProgressCallback progressCallback) {
    // The progress callback is optional; with null, no status is reported.
    if(progressCallback != null){
      progressCallback.setStatus(ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.correlation.RabbitMqTopicCorrelationScheme.str.1","amq.topic"));
    }
    // The default asset names amq.topic, which RabbitMQ brokers declare as a topic exchange, and
    // reuses the target queue's channel.
    RabbitMqExchangeAsset exchangeAsset = new RabbitMqExchangeAsset();
    exchangeAsset.setExchangeName("amq.topic");
    exchangeAsset.setDeclareType("topic");
    exchangeAsset.setChannel(targetAsset.getChannel());
    return exchangeAsset;
  }
}
