/*
 * Correlates JMS requests and replies by the JMSCorrelationID header alone. The request ID and the
 * response ID are both read from and written to that header of the message payload. The methods
 * here are the JMS hooks of the abstract correlation-ID scheme: they reach an operation's message
 * payload, get and set the IDs, and set a receive filter. The filter is a JMS message selector on
 * the consumer asset, so the consumer can select the reply whose correlation ID equals the
 * expected response ID.
 */
package com.obvelor.lisa.messaging.jms.correlation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.operation.OperationClass;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.messaging.asset.JmsConsumerAsset;
import com.obvelor.lisa.messaging.asset.payload.AbstractJmsMessagePayload;
import com.obvelor.lisa.messaging.correlation.AbstractCidCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ClientServiceCorrelationScheme;
import com.obvelor.lisa.messaging.correlation.CorrelationScheme;
import com.obvelor.lisa.messaging.correlation.ServiceCorrelationScheme;
import com.obvelor.lisa.messaging.jms.AbstractJmsOperation;
import com.obvelor.lisa.messaging.jms.JmsReceiveOperation;
import com.obvelor.lisa.test.LisaException;

import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * The tag equals TAG and the type equals getType(). pluginTypes lists the four scheme interfaces
 * this class is registered under, and listThisAfter names the message-ID scheme by its full class
 * name.
 */
@OperationClass(
        tag = "JmsClientCid",
        type = "javax.jms.Message",
        pluginTypes = {ClientCorrelationScheme.class, CorrelationScheme.class, ServiceCorrelationScheme.class, ClientServiceCorrelationScheme.class},
        listThisAfter = { "com.obvelor.lisa.messaging.jms.correlation.JmsMidCidCorrelationScheme" },
        categoryI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.category.jms",
        typeI18N = "com.obvelor.lisa.messaging.ModuleMessaging#payload.type.jms",
        classI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.cid.name",
        descriptionI18N = "com.obvelor.lisa.messaging.ModuleMessaging#jms.correlation.cid.desc")
public class JmsCidCorrelationScheme extends AbstractCidCorrelationScheme<Message, AbstractJmsMessagePayload<Message>> {

	@NonNls protected static final String TAG = "JmsClientCid";
	@NonNls public final static String CLASS = "com.obvelor.lisa.messaging.jms.correlation.JmsCidCorrelationScheme";

	// A class literal cannot carry type arguments, so the raw class is cast through the raw Class
	// type to fit the constructor's generic parameter. Both warnings from that cast are
	// suppressed.
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static final Class<? extends AbstractJmsMessagePayload<Message>> genericsWorkaroundClass = (Class) AbstractJmsMessagePayload.class;
	
	public JmsCidCorrelationScheme() {
		// Passes the payload class so the superclass knows which payload type the ID hooks
		// receive.
		super(genericsWorkaroundClass);
	}
	
	/** {@inheritDoc} JMS Implementation. */
    @Override
    public String  getType() { return "javax.jms.Message"; }
    
	/** {@inheritDoc} JMS Implementation. */
	@SuppressWarnings("unchecked")
    @Override
	protected void setFilter(AssetContext context, RuntimeOperation<Message> receiveOperation, String cid, ProgressCallback progress) throws LisaException {
		// The cast requires a JmsReceiveOperation. Any other runtime operation throws
		// ClassCastException here.
		Asset<? extends MessageConsumer> consumerAsset = ((JmsReceiveOperation)receiveOperation).getConsumerAsset();
		// Consumer assets of other types get no selector, and the method returns without error.
		if (consumerAsset instanceof JmsConsumerAsset) {
			// The selector is built from toResponseCid(cid), not the raw cid. For example, a
			// response ID of a'b gives JMSCorrelationID = 'a''b', and a null response ID gives the
			// text null inside the quotes.
			String responseCid = toResponseCid(cid);
			// single quotes are doubled so the id stays one selector literal
			((JmsConsumerAsset)consumerAsset).setSelectorString("JMSCorrelationID = '" + String.valueOf(responseCid).replace("'", "''") + "'");
		}
	}
	
	/** {@inheritDoc} */
	@Override public Operation<Message> deepClone() { return (Operation<Message>)super.copyTo(new JmsCidCorrelationScheme()); }

    @Override
    protected Payload<? extends Message> getMessagePayload(RuntimeOperation<Message> operation) {
        // Casts to AbstractJmsOperation to reach its message payload. Other operation types fail
        // with ClassCastException.
        return ((AbstractJmsOperation)operation).getMessage();
    }

    @Override
    protected String doGetRequestID(AssetContext context, AbstractJmsMessagePayload requestMessage) throws LisaException {
        // The request ID comes from the correlation ID header.
        return requestMessage.getJmsCorrelationId();
    }

    @Override
    protected boolean doSetRequestID(AssetContext context, AbstractJmsMessagePayload requestMessage, String id) throws LisaException {
        requestMessage.setJmsCorrelationId(id);
        // Returns true whenever setJmsCorrelationId completes without throwing.
        return true;
    }

    @Override
    protected String doGetResponseID(AssetContext context, AbstractJmsMessagePayload responseMessage) throws LisaException {
        // The response is read from the same header as the request, so one header value can serve
        // either side.
        return responseMessage.getJmsCorrelationId();
    }

    @Override
    protected boolean doSetResponseID(AssetContext context, AbstractJmsMessagePayload responseMessage, String id) throws LisaException {
        responseMessage.setJmsCorrelationId(id);
        // Returns true whenever setJmsCorrelationId completes without throwing.
        return true;
    }

}
