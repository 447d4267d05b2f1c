/*
 * Sends IBM MQ messages to several destinations as one operation. The generic multi-send base gets
 * a required nested IbmMqPutOperation spec, a service-side correlation scheme spec, and the
 * message field spec from IbmMqOperation. The static block completes those specs before any
 * constructor passes them on.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqPutOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;

/**
 * The tag matches TAG, and the type string matches getType.
 */
@OperationClass(tag="IbmMqMultiSend", type="com.ibm.mq.MQMessage", categoryI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", typeI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq", classI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multisend.name", descriptionI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multisend.desc")
public class IbmMqMultiSendOperation extends AbstractMultiSendOperation<MQMessage, MQQueue, IbmMqPutOperation>
{
	@NonNls
  public static final String TAG = "IbmMqMultiSend";
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiSendOperation";
  /**
   * Nested send operation, limited to IbmMqPutOperation; it is made required in the static block.
   */
  public static final SpecOperation<MQMessage, IbmMqPutOperation> SPEC_SEND_OPERATION = new SpecOperation<MQMessage, IbmMqPutOperation>("SendOperation", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqMultiSendOperation.str.0", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqMultiSendOperation.str.1", new String[0]), Spec.CATEGORY_BASIC, IbmMqPutOperation.class);
  /**
   * Assigned in the static block below; it must be set before the constructor runs.
   */
  private static final SpecOperation<MQMessage, ServiceCorrelationScheme<MQMessage>> FIELD_SPEC_CORRELATIONSCHEME;
  
  static
  {
    // Without a configured put operation there is nothing to send, so this spec must be filled in.
    SPEC_SEND_OPERATION.setRequiresValue(true);
    
    // Uses ServiceCorrelationScheme, the service-side counterpart of the client scheme on the
    // receive side, and shares its resource keys with the send/receive operation.
    FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation("CorrelationScheme", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.0", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.1", new String[0]), Spec.CATEGORY_BASIC, ServiceCorrelationScheme.class);
  }
  
  public IbmMqMultiSendOperation()
  {
    // The argument order is send operation spec, correlation spec, then the shared message field
    // spec from IbmMqOperation.
    super(SPEC_SEND_OPERATION, FIELD_SPEC_CORRELATIONSCHEME, IbmMqOperation.FIELD_SPEC_MESSAGE);
  }
  
  public Operation<MQMessage> deepClone()
  {
    // Fresh instance with default specs, filled in by copyTo.
    return copyTo(new IbmMqMultiSendOperation());
  }
  
  public String getType()
  {
    return "com.ibm.mq.MQMessage";
  }
}
