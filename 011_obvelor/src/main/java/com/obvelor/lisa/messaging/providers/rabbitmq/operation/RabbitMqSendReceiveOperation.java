/*
 * Builds a single send-then-receive operation for RabbitMQ from three parts: a send operation, a
 * receive operation and a client correlation scheme. The generic AbstractSendReceiveOperation base
 * class holds the three parts, each described by one of the specs below and passed to its
 * constructor. Each spec names the MessageInfo type and the concrete class to create for that
 * part, with display text from the module's resources. getType and deepClone tie the operation to
 * the RabbitMQ message type and to this concrete class.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveOperation;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;
import com.obvelor.lisa.messaging.providers.rabbitmq.QueueInfo;

@OperationClass(
    tag = RabbitMqSendReceiveOperation.TAG,
    type = "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo", // NON-NLS
    categoryI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#asset.category.rabbitmq", // NON-NLS
    typeI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#payload.type.rabbitmq", // NON-NLS
    classI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.sendreceive.name", // NON-NLS
    descriptionI18N = "com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq#rabbitmq.operation.sendreceive.desc") // NON-NLS
public class RabbitMqSendReceiveOperation
  extends AbstractSendReceiveOperation<MessageInfo, QueueInfo, RabbitMqSendOperation, RabbitMqReceiveOperation> {
  @NonNls
  public static final String TAG = "RabbitMqSendReceive";
  
  /**
   * Spec for the send half, tagged "SendOperation"; its instances are RabbitMqSendOperation.
   */
  private static final SpecOperation<MessageInfo, RabbitMqSendOperation> SPEC_OPERATION_SEND =
      new SpecOperation<MessageInfo, RabbitMqSendOperation>("SendOperation", "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
                                                            ModuleRabbitMq.resources.get("rabbitmq.operation.send.name"),
                                                            ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendReceiveOperation.str.0"),
                                                            Spec.CATEGORY_BASIC,
                                                            RabbitMqSendOperation.class);
  
  /**
   * Spec for the receive half, tagged "ReceiveOperation"; its instances are
   * RabbitMqReceiveOperation.
   */
  private static final SpecOperation<MessageInfo, RabbitMqReceiveOperation> SPEC_OPERATION_RECEIVE =
      new SpecOperation<MessageInfo, RabbitMqReceiveOperation>("ReceiveOperation",
                                                               "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
                                                               ModuleRabbitMq.resources.get("rabbitmq.operation.receive.name"),
                                                               ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendReceiveOperation.str.1"),
                                                               Spec.CATEGORY_BASIC,
                                                               RabbitMqReceiveOperation.class);
  
  /**
   * Spec for the correlation scheme over MessageInfo; unlike the other two it is public, so other
   * code can refer to it, and it passes the raw ClientCorrelationScheme class.
   */
  public static final SpecOperation<MessageInfo, ClientCorrelationScheme<MessageInfo>> SPEC_OPERATION_CORRELATIONSCHEME =
      new SpecOperation<MessageInfo, ClientCorrelationScheme<MessageInfo>>("ClientCorrelationScheme",
                                                                           "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo",
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendReceiveOperation.str.2"),
                                                                           ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.operation.RabbitMqSendReceiveOperation.str.3"),
                                                                           Spec.CATEGORY_BASIC,
                                                                           ClientCorrelationScheme.class);
  
  /**
   * The specs are passed in the order send, receive, correlation scheme, which the base
   * constructor's parameter order requires.
   */
  public RabbitMqSendReceiveOperation() {
    super(SPEC_OPERATION_SEND, SPEC_OPERATION_RECEIVE, SPEC_OPERATION_CORRELATIONSCHEME);
  }
  
  @Override
  public String getType() {
    // Returns the same type string used in the annotation and in all three specs, and must stay in
    // step with them.
    return "com.obvelor.lisa.messaging.providers.rabbitmq.MessageInfo";
  }
  
  @Override
  public Operation<MessageInfo> deepClone() {
    // A fresh instance keeps the clone's concrete type; copyTo then fills it from this operation.
    return copyTo(new RabbitMqSendReceiveOperation());
  }
}
