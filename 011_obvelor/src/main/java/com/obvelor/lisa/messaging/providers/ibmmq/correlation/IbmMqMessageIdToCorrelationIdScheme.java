/*
 * Correlates an IBM MQ response to its request by copying an id across fields: the request side
 * reads and writes the message id and the response side the correlation id, on raw messages,
 * operation headers and step properties alike.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.test.LisaException;

public class IbmMqMessageIdToCorrelationIdScheme extends AbstractIbmMqCorrelationScheme {
    private static final IbmMqMessageIdToCorrelationIdScheme instance = new IbmMqMessageIdToCorrelationIdScheme();
    public static IbmMqMessageIdToCorrelationIdScheme getInstance () {
        return instance;
    }

    public String getName() {
        return "Message ID to Correlation ID";
    }
    public String getDescription() {
        return "The Message ID of the request is copied to the Correlation ID of the response";
    }
    protected String getRequestCorrelationData(MQMessage req) throws LisaException {
        return IbmMqUtils.getMessageId(req);
    }
    protected void setRequestCorrelationData(MQMessage req, String id) throws LisaException {
        IbmMqUtils.setMessageId(req, id);
    }
    /**
     * Overriding the response hooks makes isUsed compare the request's message id with the
     * response's correlation id; for example, a request with message id X matches a response with
     * correlation id X.
     */
    protected String getResponseCorrelationData(MQMessage res) throws LisaException {
        return IbmMqUtils.getCorrelationId(res);
    }
    protected void setResponseCorrelationData(MQMessage res, String id) throws LisaException {
        IbmMqUtils.setCorrelationId(res, id);
    }
    protected String getRequestCorrelationData(IbmMqOperation req) throws LisaException {
        return getId(req, "messageId");
    }
    protected void setRequestCorrelationData(IbmMqOperation req, String id) throws LisaException {
    	setId(req, "messageId", id);
    }
    protected String getResponseCorrelationData(IbmMqOperation res) throws LisaException {
        return getId(res, "correlationId");
    }
    protected void setResponseCorrelationData(IbmMqOperation res, String id) throws LisaException {
    	setId(res, "correlationId", id);
    }
    @Override
    protected String getRequestCorrelationPropKey() {
    	return "messageId";
    }
    /**
     * The inherited step setup uses this key, so setupResponseStep puts {{UNIQUE_ID}} under
     * correlationId in the subscribe properties, while setupRequestStep puts it under messageId.
     */
    @Override
    protected String getResponseCorrelationPropKey() {
    	return "correlationId";
    }

}
