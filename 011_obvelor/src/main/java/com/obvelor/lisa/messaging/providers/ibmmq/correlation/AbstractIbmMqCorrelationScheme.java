/*
 * Links an IBM MQ request to its response through one piece of correlation data. It works on three
 * message shapes: raw MQMessage objects, IbmMqOperation header maps and IBMMQStep property lists.
 * Subclasses supply how the request's data is read and written on each shape, and which property
 * key a step uses. Response access falls back to the request methods unless a subclass overrides
 * it. One inner Runtime object serves both the client and service runtime roles, routing Object
 * arguments to the typed overloads, while CBuilder writes a {{UNIQUE_ID}} placeholder into
 * matching request and response steps.
 */
package com.obvelor.lisa.messaging.providers.ibmmq.correlation;

import com.ibm.mq.MQMessage;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.esb.ibm.IBMMQStep;
import com.obvelor.lisa.jms.DataSetCorrelationIDGenerator;
import com.obvelor.lisa.jms.mq.MQJavaEngine;
import com.obvelor.lisa.messaging.builder.CorrelationScheme;
import com.obvelor.lisa.messaging.builder.MessagingModelUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqModelUtils;
import com.obvelor.lisa.messaging.providers.ibmmq.IbmMqOperation;
import com.obvelor.lisa.messaging.providers.ibmmq.ModuleIbmMq;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractIbmMqCorrelationScheme implements CorrelationScheme {
    private static Log logger = LogFactory.getLog(AbstractIbmMqCorrelationScheme.class);
 
    private final Runtime runtime = new Runtime();
    private final CBuilder cBuilder = new CBuilder();
    private final SBuilder sBuilder = new SBuilder();
    
    /**
     * Each getter and setter pair must touch the same field, because isUsed compares what the
     * request getter returns with what the response getter returns.
     */
    protected abstract String getRequestCorrelationData(MQMessage req) throws LisaException;
    protected abstract void setRequestCorrelationData(MQMessage req, String id) throws LisaException;
    protected abstract String getRequestCorrelationData(IbmMqOperation req) throws LisaException;
    protected abstract void setRequestCorrelationData(IbmMqOperation req, String id) throws LisaException;
    protected abstract String getRequestCorrelationPropKey();
    /**
     * An absent key gives null, and a header value that is not a String makes the cast throw
     * ClassCastException.
     */
    protected static String getId(IbmMqOperation op, String key) {
    	return (String) op.getMessageHeaders().get(key);
    }
    protected static void setId(IbmMqOperation op, String key, String value) {
    	op.getMessageHeaders().put(key, value);
    }

    /**
     * The response hooks default to the request ones, so a subclass whose request and response
     * share one field only implements the request side.
     */
    protected String getResponseCorrelationData(MQMessage res) throws LisaException {
        return getRequestCorrelationData(res);
    }
    protected void setResponseCorrelationData(MQMessage res, String id) throws LisaException {
        setRequestCorrelationData(res, id);
    }
    protected String getResponseCorrelationData(IbmMqOperation res) throws LisaException {
        return getRequestCorrelationData(res);
    }
    protected void setResponseCorrelationData(IbmMqOperation res, String id) throws LisaException {
        setRequestCorrelationData(res, id);
    }
    protected String getResponseCorrelationPropKey() {
        return getRequestCorrelationPropKey();
    }
    /**
     * Starts from a new default subscribe property list rather than the step's current one, so any
     * earlier subscribe properties are replaced, then switches on the step's
     * use-correlation-ID-on-subscribe flag.
     */
    protected void setResponseCorrelationData(IBMMQStep res, String id) {
    	ParameterList props = MQJavaEngine.buildDefaultSubscribeExtMsgParameterList();
    	props.setParameterValue(getResponseCorrelationPropKey(), id);
    	res.setMqSubscribeExtMsgProperties(props);
    	res.setMqUseCorreclationIDOnSubscribe(true);
    }
    /**
     * Unlike the response side, this keeps any existing property list and only adds or overwrites
     * the one key; a default list is built only when the step has none.
     */
    protected void setRequestCorrelationData(IBMMQStep req, String id) {
    	ParameterList props = req.getMqExtMsgProperties();
    	if (props == null) {
    		props = MQJavaEngine.buildDefaultExtMsgParameterList();
    	}
    	props.setParameterValue(getRequestCorrelationPropKey(), id);
    	req.setMqExtMsgProperties(props);
    }

    
    @Override
    public boolean isUsed(Object request, Object response) {
        try {
            String reqId = getRequestCorrelationData(request);
            String resId = getResponseCorrelationData(response);
            return reqId != null && reqId.equals(resId);
        } catch (LisaException e) {
        	logger.error("Error inspecting objects " + request + ", " + response + " for correlation data: " + e.getMessage(), e);
            return false;
        }
    }
    /**
     * Picks the typed hook by runtime type; the getters use else-if, but the setters below use two
     * separate ifs, so an object of both types would be written on both shapes.
     */
    private String getRequestCorrelationData(Object request) throws LisaException {
        if (request instanceof MQMessage) {
            return getRequestCorrelationData((MQMessage) request);
        } else if (request instanceof IbmMqOperation) {
            return getRequestCorrelationData((IbmMqOperation) request);
        }
        return null;
    }
    private String getResponseCorrelationData(Object response) throws LisaException {
        if (response instanceof MQMessage) {
            return getResponseCorrelationData((MQMessage) response);
        } else if (response instanceof IbmMqOperation) {
            return getResponseCorrelationData((IbmMqOperation) response);
        }
        return null;
    }
    private void setRequestCorrelationData(Object request, String correlationData) throws LisaException {
        if (request instanceof MQMessage) {
            setRequestCorrelationData((MQMessage)request, correlationData);
        }
        if (request instanceof IbmMqOperation) {
            setRequestCorrelationData((IbmMqOperation)request, correlationData);
        }
    }
    private void setResponseCorrelationData(Object response, String correlationData) throws LisaException {
        if (response instanceof MQMessage) {
            setResponseCorrelationData((MQMessage)response, correlationData);
        }
        if (response instanceof IbmMqOperation) {
            setResponseCorrelationData((IbmMqOperation)response, correlationData);
        }
    }

    /**
     * The same instance backs getClientSideRuntime and getServiceSideRuntime, and all its work
     * goes through the outer class's Object dispatch methods.
     */
    private class Runtime implements ClientSideRuntime, ServiceSideRuntime {
        public String generateClientRequestCorrelationString(TestExec testExec) throws LisaException {
            return DataSetCorrelationIDGenerator.generateId();
        }

        public void setClientRequestCorrelationString(Object requestMessage, TestExec testExec, String requestCorrelationString) throws LisaException {
        	// A null string is stored as null; otherwise it is first expanded with parseInState,
        	// so a placeholder such as {{UNIQUE_ID}} is resolved against the test's state before
        	// being written.
        	setRequestCorrelationData(requestMessage, requestCorrelationString == null ? null : testExec.parseInState(requestCorrelationString));
        }
        
        public String getClientRequestCorrelationString(Object requestMessage, TestExec testExec, boolean isPublished) throws LisaException {
            return getRequestCorrelationData(requestMessage);
        }

        public String getClientResponseCorrelationString(Object responseMessage, TestExec testExec) throws LisaException {
            return getResponseCorrelationData(responseMessage);
        }

        public String getServiceRequestCorrelationString(Object requestMessage, TestExec testExec) throws LisaException {
            return getRequestCorrelationData(requestMessage);
        }

        public void setServiceResponseCorrelationData(Object responseMessage, String requestCorrelationString, TestExec testExec)
        		throws LisaException {
        	setResponseCorrelationData(responseMessage, requestCorrelationString == null ? null : testExec.parseInState(requestCorrelationString));
        }
        
        public boolean setupClientResponseReceiver(Asset<?> receiverAsset, TestExec testExec, String requestCorrelationString)
        		throws LisaException {
            // Any call throws a LisaException whose localized text includes the receiver asset's
            // class.
            throw new LisaException(
            		ModuleIbmMq.resources.get("autogen.messaging.providers.ibmmq.correlation.AbstractIbmMqCorrelationScheme.Runtime.str.0", new Object[]{((Object) receiverAsset).getClass()}), null);
        }
    }

    /**
     * Request and response may share one step, and only pairs where both nodes are IBMMQStep are
     * supported.
     */
    private class CBuilder implements ClientSideBuilder {
        public boolean requiresSeparateRequestResponseSteps() {
            return false;
        }
        
        public boolean supportsNode(TestNode request, TestNode response) {
            return (request instanceof IBMMQStep) && (response instanceof IBMMQStep);
        }
        
        public TestNode setupRequestStep(TestNode pub, TestCase testCase) throws LisaException {
        	IBMMQStep node = MessagingModelUtils.ensureInstance(pub, IBMMQStep.class);
            // Creates the UNIQUE_ID correlation data set on the test case before pointing the step
            // at {{UNIQUE_ID}}; the original pub node is returned, not the cast one.
            IbmMqModelUtils.createCorrelationDataSet(testCase, pub, "UNIQUE_ID");
            setRequestCorrelationData(node, "{{UNIQUE_ID}}");
            return pub;
        }

        public TestNode setupResponseStep(TestNode sub, TestCase testCase) throws LisaException {
        	IBMMQStep node = MessagingModelUtils.ensureInstance(sub, IBMMQStep.class);
            // Creates no data set of its own; it refers to the UNIQUE_ID set made in
            // setupRequestStep by using the same placeholder text.
            setResponseCorrelationData(node, "{{UNIQUE_ID}}");
            return sub;
        }
    }
    
    private class SBuilder implements ServiceSideBuilder {
		@Override
		public TestNode setupServiceRequestSubscriberStep(TestNode sub,
				TestCase testCase) throws LisaException {
			return null;
		}

		@Override
		public TestNode setupServiceRequestConsumerStep(TestNode con,
				TestCase testCase) throws LisaException {
			return null;
		}

		@Override
		public TestNode setupServiceResponseStep(TestNode pub,
				TestCase testCase) throws LisaException {
			return null;
		}
    }
    
    @Override
	public ClientSideRuntime getClientSideRuntime() {
		return runtime;
	}

	@Override
	public ClientSideBuilder getClientSideBuilder() {
		return cBuilder;
	}

	@Override
	public ServiceSideRuntime getServiceSideRuntime() {
		return runtime;
	}

	@Override
	public ServiceSideBuilder getServiceSideBuilder() {
		return sBuilder;
	}
}
