/*
 * Correlates IBM MQ request and response messages by matching the request's message ID to the
 * response's correlation ID, both handled as hex strings. These hooks serve
 * AbstractMidCidCorrelationScheme. getMessagePayload takes the payload from a messaging operation.
 * doGetRequestID reads the request's message ID. setFilter stores that ID as the CorrelationId
 * match option of the receiving operation and then reinitializes its asynchronous receiver.
 * setFilter needs that operation to be an IbmMqGetOperation, or the cast fails. doGetResponseID
 * and doSetResponseID read or write the correlation ID on the response side.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.builder.MessagingOperation;
import com.obvelor.lisa.messaging.correlation.AbstractMidCidCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqGetOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.payload.IbmMqMessagePayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.BinaryUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of {@link ClientCorrelationScheme}, {@link ServiceCorrelationScheme}, and
 * {@link ClientServiceCorrelationScheme} for IBM MQ messaging that correlates the request message ID with the
 * response correlation ID.
 *
 */
@OperationClass(
		tag = "IbmMqClientMidCid",
		type = "com.ibm.mq.MQMessage",
		pluginTypes = {
				ClientCorrelationScheme.class,
				CorrelationScheme.class,
				ServiceCorrelationScheme.class,
				ClientServiceCorrelationScheme.class },
		categoryI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.category.ibmmq",
		typeI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#payload.type.ibmmq",
		classI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.midcid.name",
		descriptionI18N = "com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq#ibmmq.correlation.midcid.desc")
public class IbmMqMidCidCorrelationScheme extends AbstractMidCidCorrelationScheme<MQMessage, IbmMqMessagePayload> {

  /** Logger */
  private static final Log logger = LogFactory.getLog(IbmMqMidCidCorrelationScheme.class);

  /** The tag. */
  @SuppressWarnings("hiding")
  @NonNls
  protected static final String TAG = "IbmMqClientMidCid";

  /** The class name. */
  @SuppressWarnings("hiding")
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.messaging.providers.ibmmq.correlation.IbmMqMidCidCorrelationScheme";

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.messaging.correlation.CorrelationScheme#getType()
   */
  @Override
  public String getType() {
    // Returns the same MQMessage class name as the type attribute of the @OperationClass
    // annotation above.
    return "com.ibm.mq.MQMessage";
  }

  /**
   * Instantiates a new ibm mq mid cid correlation scheme.
   */
  public IbmMqMidCidCorrelationScheme() {
    // Passes IbmMqMessagePayload as the payload class, matching the second type argument of the
    // base class.
    super(IbmMqMessagePayload.class);
  }

  /*
   * (non-Javadoc)
   * @see
   * com.obvelor.lisa.messaging.correlation.AbstractMidCidCorrelationScheme#setFilter(com.obvelor.lisa.asset.AssetContext,
   * com.obvelor.lisa.asset.operation.RuntimeOperation, java.lang.String)
   */
  @Override
  protected void setFilter(final AssetContext ctx, final RuntimeOperation<MQMessage> receiveOperation,
      final String messageId) throws LisaException {
    ((IbmMqGetOperation) receiveOperation).getMatchOptionMap().setValueInstance(ctx, "CorrelationId", messageId);
    ((IbmMqGetOperation) receiveOperation).reinitializeAsyncReceiverAsset(ctx);
  }

  /*
   * (non-Javadoc)
   * @see com.obvelor.lisa.asset.operation.Operation#deepClone()
   */
  @Override
  public Operation<MQMessage> deepClone() {
    // A fresh instance is handed to copyTo and its result is returned as the clone.
    return super.copyTo(new IbmMqMidCidCorrelationScheme());
  }

  @Override
  protected Payload<? extends MQMessage> getMessagePayload(final RuntimeOperation<MQMessage> req) {

    // Casts to MessagingOperation, so any other RuntimeOperation throws ClassCastException here.
    return ((MessagingOperation) req).getMessage();
  }

  @Override
  protected String doGetRequestID(final AssetContext ctx, final IbmMqMessagePayload msgPayload) throws LisaException {
    byte[] messageId = msgPayload.getMessageId();
    // An ID that IbmMqUtils.isEmpty reports as empty yields null instead of a hex string.
    // Otherwise each byte becomes two hex characters, so a 24-byte message ID gives a 48-character
    // string.
    String ret = IbmMqUtils.isEmpty(messageId) ? null : BinaryUtil.toHex(messageId);
    if (logger.isTraceEnabled()) {
      logger.trace("Using message ID " + ret + " (" + messageId.length + " bytes) for correlation");
    }

    return ret;
  }

  @Override
  protected boolean doSetRequestID(final AssetContext ctx, final IbmMqMessagePayload msgPayload, final String msgId)
      throws LisaException {

    // The request's message ID is never written; false reports that the payload was left
    // unchanged.
    return false;
  }

  @Override
  protected String doGetResponseID(final AssetContext ctx, final IbmMqMessagePayload msgPayload) throws LisaException {
    byte[] correlationId = msgPayload.getCorrelationId();
    // Follows the same rule as the request side: an empty correlation ID gives null, otherwise its
    // hex form, so the two strings can be compared directly.
    return IbmMqUtils.isEmpty(correlationId) ? null : BinaryUtil.toHex(correlationId);
  }

  @Override
  protected boolean doSetResponseID(final AssetContext ctx, final IbmMqMessagePayload msgPayload, final String cid)
      throws LisaException {
    // A null ID leaves the response's correlation ID as it was and returns false.
    if (cid != null) {
      // Decodes the hex string back to bytes, the reverse of doGetRequestID, so the response
      // carries the request's message ID bytes as its correlation ID.
      msgPayload.setCorrelationId(BinaryUtil.fromHex(cid));
      return true;
    }
    return false;
  }
}
