/*
 * Correlates JMS requests and replies by matching the request's JMS message ID against the reply's
 * JMSCorrelationID. The request ID is read from the message ID and is never written by this
 * scheme. The response ID is read from and written to the correlation ID header. The receive
 * filter is a JMS selector on the consumer asset, built from toResponseCid of the message ID.
 * Before two IDs are compared, each one not already in hex is hex-encoded from its bytes, so both
 * sides are compared in the same form.
 */
package com.obvelor.lisa.messaging.jms.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecBytesPayload;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.correlation.AbstractMidCidCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.jms.AbstractJmsOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.BinaryUtil;

import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * No listThisAfter is given here, while the correlation-ID and payload schemes both name this
 * class in theirs.
 */
@OperationClass(
        tag = "JmsClientMidCid",
        type = "javax.jms.Message",
        pluginTypes = {ClientCorrelationScheme.class, CorrelationScheme.class, ServiceCorrelationScheme.class, ClientServiceCorrelationScheme.class},
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.midcid.name",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.midcid.desc")
public class JmsMidCidCorrelationScheme extends AbstractMidCidCorrelationScheme<Message, AbstractJmsMessagePayload<Message>> {

	@NonNls protected static final String TAG = "JmsClientMidCid";

	@NonNls public static final String CLASS = "com.obvelor.lisa.messaging.jms.correlation.JmsMidCidCorrelationScheme";

	// Class literals cannot carry type arguments, so the raw class is cast through the raw Class
	// type and the warnings are suppressed.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Class<? extends AbstractJmsMessagePayload<Message>> genericsWorkaroundClass = (Class) AbstractJmsMessagePayload.class;
	
	@Override public String getType() { return "javax.jms.Message"; }
	
	public JmsMidCidCorrelationScheme() {
		super(genericsWorkaroundClass);
	}
	
	/** {@inheritDoc} JMS Implementation. */
	@SuppressWarnings("unchecked")
    @Override
	protected void setFilter(AssetContext context, RuntimeOperation<Message> receiveOperation, String messageId) throws LisaException {
		// The cast requires a JmsReceiveOperation. Other runtime operations throw
		// ClassCastException.
		Asset<? extends MessageConsumer> consumerAsset = ((JmsReceiveOperation)receiveOperation).getConsumerAsset();
		// Consumer assets that are not JmsConsumerAsset get no selector.
		if (consumerAsset instanceof JmsConsumerAsset) {
			// If toResponseCid yields a'b, the selector is JMSCorrelationID = 'a''b'. A null
			// result becomes the text null inside the quotes.
			String responseCid = toResponseCid(messageId);
			// single quotes are doubled so the id stays one selector literal
			((JmsConsumerAsset)consumerAsset).setSelectorString("JMSCorrelationID = '" + String.valueOf(responseCid).replace("'", "''") + "'");
		}
	}
	
	/** {@inheritDoc} */
	@Override public Operation<Message> deepClone() { return (Operation<Message>)super.copyTo(new JmsMidCidCorrelationScheme()); }

    @Override
    protected Payload<? extends Message> getMessagePayload(RuntimeOperation<Message> operation) {
        // Casts to AbstractJmsOperation to reach its message payload. Other operation types fail
        // with ClassCastException.
        return ((AbstractJmsOperation)operation).getMessage();
    }

    @Override
    protected String doGetRequestID(AssetContext context, AbstractJmsMessagePayload requestMessage) throws LisaException {
        // The request side is identified by the JMS message ID, not by the correlation header.
        return requestMessage.getJmsMessageId();
    }

    @Override
    protected boolean doSetRequestID(AssetContext context, AbstractJmsMessagePayload requestMessage, String id) throws LisaException {
        // Returns false without touching the message, which signals that the request ID was not
        // written.
        return false;
    }

    @Override
    protected String doGetResponseID(AssetContext context, AbstractJmsMessagePayload responseMessage) throws LisaException {
        // The reply is expected to carry the request's message ID in its correlation ID header,
        // which is why response IDs are read from there.
        return responseMessage.getJmsCorrelationId();
    }

    @Override
    protected boolean doSetResponseID(AssetContext context, AbstractJmsMessagePayload responseMessage, String id) throws LisaException {
        responseMessage.setJmsCorrelationId(id);
        // Returns true whenever setJmsCorrelationId completes without throwing.
        return true;
    }
    
    @Override
    public boolean correlates(String messageId1, String messageId2) {
    	// in this case the bytes are a hex-string, not sanitary UTF8 characters,
    	// so both messageId1 and messageId2 might require a hex-conversion
    	if (messageId1 != null && !SpecBytesPayload.isHex(messageId1)) {
    		// A non-hex ID such as ID:x is replaced by the hex digits of its bytes. An ID already
    		// in hex passes unchanged, and a null ID stays null for the superclass.
    		messageId1 = BinaryUtil.toHex(stringToBytes(messageId1));
    	}
    	if (messageId2 != null && !SpecBytesPayload.isHex(messageId2)) {
    		// Converted on its own, so comparing a hex ID with a plain-text ID still ends with two
    		// hex strings.
    		messageId2 = BinaryUtil.toHex(stringToBytes(messageId2));
    	}
    	// The superclass decides the match using the two normalized strings.
    	return super.correlates(messageId1, messageId2);
    }

    private static byte[] stringToBytes(String string) {
        // Encodes with the platform default charset, so the hex form of a non-ASCII ID follows
        // that charset.
        return string.getBytes();
    }
}
