/*
 * Receives IBM MQ messages from several destinations as one operation. Four specs are passed to
 * the generic multi-receive base: the reply-to queue, a required nested IbmMqGetOperation, a
 * client correlation scheme, and the async queue spec borrowed from IbmMqGetOperation. The static
 * block completes those specs before any constructor can use them. Waiting for a message is handed
 * to the static helper on IbmMqGetOperation, which also serves single-queue gets.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.vse;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueue;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecAsset;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.async.AsyncMessageControl;
import com.obvelor.lisa.messaging.async.AsyncMessageStore;
import com.obvelor.lisa.messaging.builder.AbstractMultiReceiveOperation;
import com.obvelor.lisa.messaging.builder.MessagingReceiveOperationContainer;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqAssetConstants;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

/**
 * The tag here must match TAG, and the type string matches getType.
 */
@OperationClass(tag="IbmMqListen", type="com.ibm.mq.MQMessage", categoryI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", typeI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq", classI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multireceive.name", descriptionI18N="com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.operation.multireceive.desc")
public class IbmMqMultiReceiveOperation extends AbstractMultiReceiveOperation<MQMessage, MQQueue, IbmMqGetOperation> implements MessagingReceiveOperationContainer<MQMessage, MQQueue>
{
	@NonNls
	public static final String TAG = "IbmMqListen";
	/**
	 * Fully qualified name of this class, kept as a plain string.
	 */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.vse.IbmMqMultiReceiveOperation";
	/**
	 * Reply-to queue asset of type MQQueue; its label reuses a resource key from the MQMD header
	 * payload.
	 */
	public static final SpecAsset<MQQueue> FIELD_SPEC_REPLYTO_DEST = new SpecAsset<MQQueue>("ReplyToDest", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.payload.AbstractIbmMqmdHeaderPayload.str.105", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqMultiReceiveOperation.str.0", new String[0]), Spec.CATEGORY_BASIC, true, "com.ibm.mq.MQQueue", new String[0]);
	/**
	 * Nested receive operation, limited to IbmMqGetOperation; it is made required in the static
	 * block.
	 */
	public static final SpecOperation<MQMessage, IbmMqGetOperation> SPEC_RECEIVE_OPERATION = new SpecOperation<MQMessage, IbmMqGetOperation>("ReceiveOperation", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqMultiReceiveOperation.str.1", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.vse.IbmMqMultiReceiveOperation.str.2", new String[0]), Spec.CATEGORY_BASIC, IbmMqGetOperation.class);
	/**
	 * Declared without an initializer; the static block assigns it, which is needed before the
	 * constructor passes it to the base class.
	 */
	private static final SpecOperation<MQMessage, ClientCorrelationScheme<MQMessage>> FIELD_SPEC_CORRELATIONSCHEME;

	static
	{
		// A multi-receive without a configured get operation cannot take a value, so this spec
		// must be filled in.
		SPEC_RECEIVE_OPERATION.setRequiresValue(true);

		// Built with a ClientCorrelationScheme class argument, and it uses the same resource keys
		// as the send/receive operation, so both show the same label and description.
		FIELD_SPEC_CORRELATIONSCHEME = new SpecOperation("CorrelationScheme", "com.ibm.mq.MQMessage", ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.0", new String[0]), ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.IbmMqSendReceiveOperation.str.1", new String[0]), Spec.CATEGORY_BASIC, ClientCorrelationScheme.class);
	}

	public IbmMqMultiReceiveOperation()
	{
		// The argument order is reply-to spec, receive operation spec, correlation spec, then
		// IbmMqGetOperation's async queue spec.
		super(FIELD_SPEC_REPLYTO_DEST, SPEC_RECEIVE_OPERATION, FIELD_SPEC_CORRELATIONSCHEME, IbmMqGetOperation.ASSET_SPEC_ASYNCQUEUE);
	}

	public Operation<MQMessage> deepClone()
	{
		// Fresh instance with default specs, filled in by copyTo.
		return copyTo(new IbmMqMultiReceiveOperation());
	}

	public String getType()
	{
		return "com.ibm.mq.MQMessage";
	}

	protected boolean isTemp(Asset<? extends MQQueue> destAsset)
	{
		// Same temporary-queue test used by the other MQ operations.
		return IbmMqAssetConstants.isTemp(destAsset);
	}

	protected MQMessage waitForMessage(AssetContext assetContext, TestExec testExec, AsyncMessageStore<MQMessage, MQQueue> queue, Long timeout, AsyncMessageControl<MQMessage, MQQueue> asyncControl, ProgressCallback callback2) throws LisaException
	{
		// No single queue applies here, so "(multiple destinations)" is passed as the destination
		// label; this operation and its quiet setting go along, so the helper reports progress and
		// logging for it.
		return IbmMqGetOperation.waitForMessage(assetContext, testExec, queue, asyncControl, this, "(multiple destinations)", timeout, callback2, isQuiet());
	}
}
