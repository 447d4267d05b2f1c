/*
 * Correlates an IBM MQ request and response that carry the same message id: raw messages go
 * through IbmMqUtils, operations use the messageId header and steps use the messageId property
 * key.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.test.LisaException;

public class IbmMqMessageIdScheme extends AbstractIbmMqCorrelationScheme {
    /**
     * One shared instance; only the request hooks are defined, so the inherited response hooks
     * also read and write the message id.
     */
    private static final IbmMqMessageIdScheme instance = new IbmMqMessageIdScheme();
    public static IbmMqMessageIdScheme getInstance () {
        return instance;
    }

    public String getName() {
        return "Message ID";
    }
    public String getDescription() {
        return "Request and Reponse have the same Message ID";
    }
    protected String getRequestCorrelationData(MQMessage req) throws LisaException {
        return IbmMqUtils.getMessageId(req);
    }
    protected void setRequestCorrelationData(MQMessage req, String id) throws LisaException {
        IbmMqUtils.setMessageId(req, id);
    }
    protected String getRequestCorrelationData(IbmMqOperation req) throws LisaException {
        return getId(req, "messageId");
    }
    protected void setRequestCorrelationData(IbmMqOperation req, String id) throws LisaException {
    	setId(req, "messageId", id);
    }
    @Override
    protected String getRequestCorrelationPropKey() {
    	return "messageId";
    }

}
