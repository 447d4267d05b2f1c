/*
 * Correlates IBM MQ messages by their correlation-id bytes within the generic
 * AbstractCidCorrelationScheme flow. Ids are read from a message payload as hex strings, null when
 * the bytes are empty, and written back by decoding hex or, for other text, by taking the string's
 * bytes. setFilter and correlates bring a text id into that same hex form first, so a text id
 * compares equal to the hex read back from the bytes it produced.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.correlation.AbstractCidCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.BinaryUtil;

/**
 * The tag value here is the same text as TAG, and the scheme is listed after
 * IbmMqMidCidCorrelationScheme.
 */
@OperationClass( type = "com.ibm.mq.MQMessage", pluginTypes =
{ClientCorrelationScheme.class, CorrelationScheme.class, ServiceCorrelationScheme.class, ClientServiceCorrelationScheme.class }, categoryI18N =
	"com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq", typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq", listThisAfter = "com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMidCidCorrelationScheme", tag = "IbmMqClientCid", classI18N =
		"com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.cid.name", descriptionI18N =
		    "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.cid.desc")
public class IbmMqCidCorrelationScheme extends AbstractCidCorrelationScheme<MQMessage, IbmMqMessagePayload> {
	@NonNls
	protected static final String TAG = "IbmMqClientCid";
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqCidCorrelationScheme";
	
	public IbmMqCidCorrelationScheme() {
		super(IbmMqMessagePayload.class);
	}

	@Override
	public String getType() {
		return "com.ibm.mq.MQMessage";
	}

	@Override
	protected void setFilter(AssetContext context, RuntimeOperation<MQMessage> receiveOperation, String cid, ProgressCallback progress)
	        throws LisaException {
		// A non-hex id is converted to the hex of its bytes so the match option always holds hex.
		if (!SpecBytesPayload.isHex(cid)) {
			cid = BinaryUtil.toHex(stringToBytes(cid));
		}
		((IbmMqGetOperation)receiveOperation).getMatchOptionMap()
				.setValueInstance(context, "CorrelationId", cid);
		((IbmMqGetOperation)receiveOperation).reinitializeAsyncReceiverAsset(context);
	}

  @Override
  public Operation<MQMessage> deepClone() {
    return super.copyTo(new IbmMqCidCorrelationScheme());
  }

  @Override
  public void setManualValue(String manualValue) {
    super.setManualValue(manualValue);
  }

	@Override
	protected Payload<? extends MQMessage> getMessagePayload(RuntimeOperation<MQMessage> operation) {
		// The operation must be a MessagingOperation; its message is used as the payload.
		return ((MessagingOperation)operation).getMessage();
	}

	@Override
	protected String doGetRequestID(AssetContext context, IbmMqMessagePayload requestMessage)
	        throws LisaException {
		byte[] bytes = requestMessage.getCorrelationId();
		// Empty or missing bytes give null, so an unset correlation id reads as no id rather than
		// as an empty hex string.
		return IbmMqUtils.isEmpty(bytes) ? null : BinaryUtil.toHex(bytes);
	}

	@Override
	protected boolean doSetRequestID(AssetContext context, IbmMqMessagePayload requestMessage, String id) throws LisaException {
		// A null id changes nothing and returns false; otherwise hex text is decoded into bytes
		// and any other text is stored as its bytes, returning true.
		if (id != null) {
			if (SpecBytesPayload.isHex(id)) {
				requestMessage.setCorrelationId(BinaryUtil.fromHex(id));
			} else {
				requestMessage.setCorrelationId(stringToBytes(id));
			}
			return true;
		}
		return false;
	}

	@Override
	protected String doGetResponseID(AssetContext context, IbmMqMessagePayload responseMessage) throws LisaException {
		byte[] bytes = responseMessage.getCorrelationId();
		return IbmMqUtils.isEmpty(bytes) ? null : BinaryUtil.toHex(bytes);
	}

	@Override
	protected boolean doSetResponseID(AssetContext context, IbmMqMessagePayload responseMessage, String id) throws LisaException {
		if (id != null) {
			if (SpecBytesPayload.isHex(id)) {
				responseMessage.setCorrelationId(BinaryUtil.fromHex(id));
			} else {
				responseMessage.setCorrelationId(stringToBytes(id));
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean correlates(String requestCid, String responseCid) {
		// Example: request id "xyz" is not hex, so it becomes the hex of its bytes, and it then
		// matches a response whose correlation id was read back as hex from those same bytes.
		// Nulls are passed to the superclass unchanged.
		if (requestCid != null && !SpecBytesPayload.isHex(requestCid)) {
			requestCid = BinaryUtil.toHex(stringToBytes(requestCid));
		}
		if (responseCid != null && !SpecBytesPayload.isHex(responseCid)) {
			responseCid = BinaryUtil.toHex(stringToBytes(responseCid));
		}
		return super.correlates(requestCid, responseCid);
	}
	
	private static byte[] stringToBytes(String string) {
		return string.getBytes();
	}
}
