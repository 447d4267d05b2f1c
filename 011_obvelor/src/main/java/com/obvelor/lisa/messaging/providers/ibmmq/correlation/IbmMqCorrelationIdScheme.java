/*
 * Correlates an IBM MQ request and response that carry the same correlation id: raw messages go
 * through IbmMqUtils, operations use the correlationId header and steps use the correlationId
 * property key.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqUtils;
import com.obvelor.lisa.test.LisaException;

public class IbmMqCorrelationIdScheme extends AbstractIbmMqCorrelationScheme {
    /**
     * One shared instance; only the request hooks are defined, so the inherited response hooks
     * read and write the correlation id too.
     */
    private static final IbmMqCorrelationIdScheme instance = new IbmMqCorrelationIdScheme();
    public static IbmMqCorrelationIdScheme getInstance () {
        return instance;
    }

    public String getName() {
        return "Correlation ID";
    }
    public String getDescription() {
        return "Request and Reponse have the same Correlation ID";
    }
    protected String getRequestCorrelationData(MQMessage req) throws LisaException {
        return IbmMqUtils.getCorrelationId(req);
    }
    protected void setRequestCorrelationData(MQMessage req, String id) throws LisaException {
        IbmMqUtils.setCorrelationId(req, id);
    }
    protected String getRequestCorrelationData(IbmMqOperation req) throws LisaException {
    	final String key = "correlationId";
        return getId(req, key);
    }
    protected void setRequestCorrelationData(IbmMqOperation req, String id) throws LisaException {
    	setId(req, "correlationId", id);
    }
    @Override
    protected String getRequestCorrelationPropKey() {
    	return "correlationId";
    }

}
