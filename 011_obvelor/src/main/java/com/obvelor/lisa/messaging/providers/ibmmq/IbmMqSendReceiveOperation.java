/*
 * Combines a put operation, a get operation and a client correlation scheme into one
 * send-and-receive operation on MQ messages. The constructor hands the three operation specs to
 * AbstractSendReceiveOperation, which is typed by the message class, the queue class and the two
 * concrete operation classes.
 */
package com.obvelor.lisa.messaging.providers.ibmmq;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractSendReceiveOperation;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;

/**
 * Operation that will send and receive a message
 */
@OperationClass(tag=IbmMqSendReceiveOperation.TAG, 
	type="com.ibm.mq.MQMessage", 
	categoryI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
	typeI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
	classI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.class.sendreceive",
	descriptionI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#operation.class.sendreceive")

public class IbmMqSendReceiveOperation 
	extends AbstractSendReceiveOperation<MQMessage, MQQueue, IbmMqPutOperation, IbmMqGetOperation>
{
    @NonNls
    public static final String TAG = "IbmMqSendReceive";
    
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.IbmMqSendReceiveOperation";
	
    
	/**
	 * Spec for the send half, tagged SendOperation and bound to IbmMqPutOperation; its label and
	 * description come from the module resources.
	 */
	private static final SpecOperation<MQMessage, IbmMqPutOperation> SPEC_OPERATION_SEND =
		new SpecOperation<MQMessage, IbmMqPutOperation>("SendOperation", 
					"com.ibm.mq.MQMessage", 
					ModuleIbmMq.resources.get("operation.class.put"), 
					ModuleIbmMq.resources.get("operation.desc.put"),
					Spec.CATEGORY_BASIC,
					IbmMqPutOperation.class);

	/**
	 * Spec for the receive half, tagged ReceiveOperation and bound to IbmMqGetOperation.
	 */
	private static final SpecOperation<MQMessage, IbmMqGetOperation> SPEC_OPERATION_RECEIVE =
		new SpecOperation<MQMessage, IbmMqGetOperation>("ReceiveOperation", 
					"com.ibm.mq.MQMessage", 
					ModuleIbmMq.resources.get("operation.class.get"), 
					ModuleIbmMq.resources.get("operation.desc.get"),
					Spec.CATEGORY_BASIC,
					IbmMqGetOperation.class);
	
	/**
	 * Built with the raw SpecOperation constructor; unlike the send and receive specs, it is
	 * public.
	 */
	public static final SpecOperation<MQMessage,ClientCorrelationScheme<MQMessage>> FIELD_SPEC_CORRELATIONSCHEME =
	    new SpecOperation(
	                "ClientCorrelationScheme", 
	                "com.ibm.mq.MQMessage", 
	                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.0"), 
	                ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.1"), 
	                Spec.CATEGORY_BASIC, 
	                ClientCorrelationScheme.class);	
    
	public IbmMqSendReceiveOperation() 
	{
		// Arguments go to the parent in the order send, receive, correlation scheme.
		super(SPEC_OPERATION_SEND, SPEC_OPERATION_RECEIVE, FIELD_SPEC_CORRELATIONSCHEME);
	}

	@Override
	public Operation<MQMessage> deepClone()
	{
		// A fresh instance from the no-argument constructor is filled by copyTo, so the copy keeps
		// the same three specs.
		return copyTo(new IbmMqSendReceiveOperation());
	}

	@Override
	public String getType()
	{
		// Matches the type string used in the annotation and in all three specs.
		return "com.ibm.mq.MQMessage";
	}
}
