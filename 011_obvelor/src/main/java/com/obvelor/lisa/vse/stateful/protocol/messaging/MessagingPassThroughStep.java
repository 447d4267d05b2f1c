/*
 * Forwards a virtual-service request over a messaging protocol, waits for a reply and stores it as
 * a state object. execute reads the request from state and builds a message for the destination
 * read with the request suffix. It then starts one subscriber for each numbered response
 * destination found in state, and publishes only after that, so subscribers are already listening
 * when the request goes out. Each subscriber's listener turns incoming messages into Response
 * objects on a shared queue; execute takes the first one within the optional timeout in seconds
 * and closes every subscriber afterwards. Subclasses supply destination parsing, message
 * construction and response conversion.
 */
package com.obvelor.lisa.vse.stateful.protocol.messaging;

import com.obvelor.lisa.jms.AsyncQueueWrapper;
import com.obvelor.lisa.jms.AsyncQueueWrapperListener;
import com.obvelor.lisa.jms.JMSEngine;
import com.obvelor.lisa.jms.JMSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BasePassThroughStep;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.thoughtworks.xstream.XStream;

import java.io.PrintWriter;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Concrete implementation should extend this class
 *
 * @param <S> The JMSNode subclass used for this protocol.
 * @param <D> The DestinationProperties subclass used for this protocol.
 */
public abstract class MessagingPassThroughStep<S extends JMSNode, D extends DestinationProperties> extends BasePassThroughStep {

    private final static Log logger = LogFactory.getLog(MessagingPassThroughStep.class);

    public static final String VSE_PASSTHROUGH_STATE_KEY = "VSE_PASSTHROUGH_STATE_KEY";
    public static final String REQUEST_NAME_PREF_KEY = "messagingPassThroughStep.requestProp";
    public static final String RESPONSE_NAME_PREF_KEY = "messagingPassThroughStep.responseProp";
    public static final String requestSuffix = ".passthrough.request";
    public static final String responseSuffix = ".passthrough.response.";
    public static final String response_present_prefix = "lisa.vse.listen";

    /**
     * The timeout is stored in the step XML under this tag, read back in initialize and written in
     * writeSubXML.
     */
    private static final String TIMEOUT_TAG = "server";

    /**
     * Raw timeout text as configured; it is expanded against state and parsed only at run time by
     * getTimeout(TestExec).
     */
    private String timeout;

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    @Override
    public void initialize(TestCase scn, Element e) {
        super.initialize(scn, e);
        setTimeout(XMLUtils.findChildGetItsText(e, TIMEOUT_TAG));
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        super.writeSubXML(pw);
        XMLUtils.streamTagAndChild(pw, TIMEOUT_TAG, getTimeout());
    }

    protected abstract D readDestination(TestExec texec, String keySuffix) throws LisaException;

    protected abstract S createPublishStep(TestExec texec, D dp, Object requestMessage) throws LisaException;

    protected abstract S createSubscribeStep(TestExec texec, D dp, Object requestMessage) throws LisaException;

    protected abstract Object buildRequestMessage(D dpRequest, Request request) throws LisaException;

    protected abstract Response buildResponse(Object responseMessage, D dpResponse);

    /**
     * This should kick off the passthrough of the VirtualService.
     */
    @Override
    protected void execute(TestExec ts) throws TestRunException {

        // A value of -1 means wait without limit.
        long timeout = getTimeout(ts);

        Request request = getRequestMessage(ts);
        BlockingQueue<Response> bq = new LinkedBlockingQueue<>();
        List<JMSEngine> subscribers = new LinkedList<JMSEngine>();
        try {
            D dpRequest = readDestination(ts, requestSuffix);
            Object message = buildRequestMessage(dpRequest, request);
            // Response destinations are numbered from 1. For i = 1 the suffix is
            // ".passthrough.response.1" and the state key checked is
            // "lisa.vse.listen.passthrough.response.1". With keys 1 and 2 present, two subscribers
            // are created and the request is published at i = 3. If key 1 is missing, the request
            // is published with no subscriber.
            for (int i = 1; ; i++) {
                String keySuffix = new StringBuilder(responseSuffix).append(i).toString();
                if (ts.getStateObject(response_present_prefix + keySuffix) == null) {
                    publish(ts, dpRequest, message);
                    break;
                }
                createSubscriber(ts, keySuffix, message, bq, subscribers);
            }
            Response response;
            // take blocks until a subscriber queues a response, while poll returns null once the
            // timeout passes, which becomes the failure below. Only the first queued response is
            // used.
            if (timeout == -1) {
                response = bq.take();
            } else {
                response = bq.poll(timeout, TimeUnit.SECONDS);
            }
            if (response == null) {
                throw new TestRunException(getName(), "No response was received", null);
            }
            // The response is stored either as the object itself or serialised to XML with
            // XStream, according to the output flag.
            if (isOutputAsObject()) {
                ts.setStateObject(getResponsePropertyName(), response);
            } else {
                String val = new XStream().toXML(response);
                ts.setStateObject(getResponsePropertyName(), val);
            }
        } catch (TestRunException tre) {
            throw tre;
        } catch (Exception tre) {
            throw new TestRunException(getName(), tre.getMessage(), tre);
        } finally {
            // Subscribers are closed whether the wait succeeded, timed out or failed, including
            // any subscriber whose prepare threw.
            for (JMSEngine subscriber : subscribers) {
                cleanupSubscriber(subscriber);
            }
        }
    }

    /**
     * The publisher is closed and destroyed even if sending fails, and the failure still reaches
     * execute.
     */
    private void publish(TestExec ts, D dpRequest, Object message) throws Exception {
        JMSNode pubStep = createPublishStep(ts, dpRequest, message);
        JMSEngine publisher = JMSEngine.makeJMSEngine(pubStep, ts, JMSNode.PUBLISHER_ENGINE);
        try {
            publisher.prepare();
            publisher.sendReceive();
        } finally {
            publisher.close();
            publisher.destroy();
        }
    }

    /**
     * Exceptions are swallowed so one failing subscriber does not stop cleanup of the others or
     * replace the exception already propagating.
     */
    private void cleanupSubscriber(JMSEngine subscriber) {
        try {
            subscriber.close();
            subscriber.destroy();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the destination related to the specified key suffix and creates the associated subscriber.
     *
     * @param ts           execution context
     * @param keySuffix    used to parse properties that differ for each subscriber
     * @param message      the request message (used for correlation)
     * @param bq           used to return the resulting {@link Response}
     * @param subscribers  used to return every created {@link JMSEngine} so that they can be cleaned up afterwards
     *
     * @throws Exception upon error
     */
    private void createSubscriber(TestExec ts, String keySuffix, final Object message,
                                  final BlockingQueue<Response> bq, List<JMSEngine> subscribers) throws Exception {
        D dpResponse = readDestination(ts, keySuffix);
        JMSNode subStep = createSubscribeStep(ts, dpResponse, message);
        JMSEngine subscriber = JMSEngine.makeJMSEngine(subStep, ts, JMSNode.SUBSCRIBER_ENGINE);
        // The subscriber is added to the list before prepare, so execute's finally block cleans it
        // up even if prepare or sendReceive throws.
        subscribers.add(subscriber);
        subscriber.prepare();
        subscriber.sendReceive();
        AsyncQueueWrapper aqw = subscriber.getAsyncQueueWR();
        // The listener may run on a thread other than execute's. Every message received until the
        // subscriber is closed goes onto the unbounded queue, and a put that is interrupted drops
        // that response.
        aqw.addAsyncQueueWrapperListener(new AsyncQueueWrapperListener() {
            @Override
            public void onMessage(Object o, String stepName) {
                Response response = buildResponse(o, dpResponse);
                try {
                    bq.put(response);
                } catch (InterruptedException e) {
                }
            }
        });
    }

    private Request getRequestMessage(TestExec ts) throws TestRunException {
        String requestPropertyName = getRequestPropertyName();
        Object request = ts.getStateObject(requestPropertyName);
        if (request == null) {
            throw new TestRunException(getName(), "No request object found under key \"" + requestPropertyName + "\"", null);
        }
        // A mismatch between the request form and the output flag is only logged; both an object
        // and a string are accepted.
        if (request instanceof Request) {
            if (!isOutputAsObject()) {
                logger.warn("Request was an object but isOutputAsObject is set to false");
            }
            return (Request) request;
        }
        if (request instanceof String) {
            if (isOutputAsObject()) {
                logger.warn("Request was a string but isOutputAsObject is set to true");
            }
            // A string request is taken as XML and deserialised through Streamer, and the result
            // is cast to Request.
            return (Request) Streamer.fromXML((String) request);
        }
        throw new TestRunException(getName(), "Invalid request object found under key \"" + requestPropertyName + "\": "
                + request.getClass(), null);

    }

    private long getTimeout(TestExec ts) throws TestRunException {
        // The text is expanded against state before parsing, so it may hold a property reference.
        // An empty result gives -1, "30" gives 30 seconds, and "abc" fails with the unexpanded
        // text in the message.
        String timeoutString = ts.parseInState(this.timeout);
        long timeout;
        if (StrUtil.isEmpty(timeoutString)) {
            timeout = -1;
        } else {
            try {
                timeout = Integer.parseInt(timeoutString);
            } catch (NumberFormatException e) {
                throw new TestRunException(getName(), "Invalid timeout: \"" + this.timeout + "\"", e);
            }
        }
        return timeout;
    }

}
