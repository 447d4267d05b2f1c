/*
 * Editor for the send/receive step; all behaviour is inherited, and CLASS holds its fully
 * qualified name.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.step;

import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepEditor;

public class RabbitMqSendReceiveStepEditor extends AbstractSendReceiveStepEditor {
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStepEditor";
}
