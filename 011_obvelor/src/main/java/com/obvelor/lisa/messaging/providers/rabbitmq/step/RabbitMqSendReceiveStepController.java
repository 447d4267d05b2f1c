/*
 * Controller named in the step annotation; it creates blank RabbitMqSendReceiveStep instances
 * through createImpl and gives the editor name and a help text taken from the module resources.
 */
package com.obvelor.lisa.messaging.providers.rabbitmq.step;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveStepController;
import com.obvelor.lisa.messaging.providers.rabbitmq.ModuleRabbitMq;

public class RabbitMqSendReceiveStepController extends
  AbstractSendReceiveStepController<RabbitMqSendReceiveStep> {
   
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStepController";
   /**
    * Equals the simple name of RabbitMqSendReceiveStepEditor, and getEditorName returns it.
    */
   @NonNls
  public static final String NAME = "RabbitMqSendReceiveStepEditor";
  

  @Override
  protected RabbitMqSendReceiveStep createImpl() {
    return new RabbitMqSendReceiveStep();
  }
 
  public String getEditorName() {
    return NAME;
  }
 
  public String getHelpString() {
    return ModuleRabbitMq.resources.get("autogen.messaging.providers.rabbitmq.step.RabbitMqSendReceiveStepController.str.0");
  }
 
}
