/*
 * Supplies one shared correlation scheme that matches requests to responses only by the order in
 * which they occur, so it carries no correlation data. Its four hooks are stateless anonymous
 * implementations held in static constants. The client runtime neither produces nor reads
 * correlation strings. The client builder keeps the publish and subscribe nodes as they are, with
 * no separate request and response steps. The service-side hooks return null or do nothing.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;

/** A correlation scheme suitable for use in cases where there are no correlation fields.
 * Requests and responses are correlated solely by chronological order.  */
public class SequentialCorrelationScheme implements CorrelationScheme
{
    /**
     * Created before the hook constants below are initialised; this works because the constructor
     * reads none of them and the getters read the static fields only when called.
     */
    private static final SequentialCorrelationScheme instance =
            new SequentialCorrelationScheme();
    
    public static SequentialCorrelationScheme getInstance()
    {
        return instance;
    }

    public String getName()
    {
        return "Sequential";
    }

    public String getDescription()
    {
        return "No correlation scheme.  Requests and responses are correlated solely by chronological order.";
    }

    /**
     * True for every request and response pair, including nulls, so this scheme always applies.
     */
    public boolean isUsed(Object request, Object response)
    {
        return true;
    }

    public CorrelationScheme.ClientSideRuntime getClientSideRuntime()
    {
        return clientSideRuntime;
    }

    public CorrelationScheme.ClientSideBuilder getClientSideBuilder()
    {
        return clientSideBuilder;
    }

    public CorrelationScheme.ServiceSideRuntime getServiceSideRuntime()
    {
        return serviceSideRuntime;
    }

    public CorrelationScheme.ServiceSideBuilder getServiceSideBuilder()
    {
        return serviceSideBuilder;
    }
    
    private static final ClientSideRuntime  clientSideRuntime  = new ClientSideRuntime()
    {

        // No correlation data exists, so each string getter in this runtime returns null and the
        // setter does nothing.
        public String generateClientRequestCorrelationString(TestExec testExec) throws LisaException
        {
            return null;
        }

        public void setClientRequestCorrelationString(Object requestMessage, TestExec testExec, String requestCorrelationString) throws LisaException
        {
        }

        public String getClientRequestCorrelationString(Object requestMessage, TestExec testExec, boolean isPublished) throws LisaException
        {
            return null;
        }

        // False because no receiver is filtered on a correlation string; responses are paired by
        // arrival order.
        public boolean setupClientResponseReceiver(Asset<?> subscribingAsset, TestExec testExec, String requestCorrelationString) throws LisaException
        {
            return false;
        }

        public String getClientResponseCorrelationString(Object responseMessage, TestExec testExec) throws LisaException
        {
            return null;
        }
    };

    private static final ClientSideBuilder  clientSideBuilder  = new ClientSideBuilder()
    {
        // False because there is nothing to correlate that would call for a request step apart
        // from the response step.
        public boolean requiresSeparateRequestResponseSteps()
        {
            return false;
        }

        // Accepts any pair of nodes, since it never inspects them.
        public boolean supportsNode(TestNode pub, TestNode sub)
        {
            return true;
        }

        // Hands back the given node unchanged; no correlation setup is added to the step.
        public TestNode setupRequestStep(TestNode pub, TestCase testCase) throws LisaException
        {
            return pub;
        }

        public TestNode setupResponseStep(TestNode sub, TestCase testCase) throws LisaException
        {
            return sub;
        }
    };

    /**
     * Service side reads no id from requests and writes none into responses.
     */
    private static final ServiceSideRuntime serviceSideRuntime = new ServiceSideRuntime()
    {

        public String getServiceRequestCorrelationString(Object requestMessage, TestExec testExec) throws LisaException
        {
            return null;
        }

        public void setServiceResponseCorrelationData(Object responseMessage, String correlationString, TestExec testExec) throws LisaException
        {
        }
    };

    private static final ServiceSideBuilder serviceSideBuilder = new ServiceSideBuilder()
    {

        // Each service-side setup method returns null rather than a node.
        public TestNode setupServiceRequestSubscriberStep(TestNode pub, TestCase testCase) throws LisaException
        {
            return null;
        }

        public TestNode setupServiceRequestConsumerStep(TestNode con, TestCase testCase) throws LisaException
        {
            return null;
        }

        public TestNode setupServiceResponseStep(TestNode pub, TestCase testCase) throws LisaException
        {
            return null;
        }
        
    };
}
