/*
 * Base for virtual-service steps that send a reply: initialize reads from the step XML the
 * property holding responses, the step to go to on error and a list of session property names.
 * execute calls the subclass's respond, reports any Throwable as a node failure routed to the
 * onError step, then finalizes the session and clears per-request state whether or not respond
 * succeeded. Responses are read from test state as objects, lists or XML text. Think time comes
 * from the response's own spec, a think-time companion, or the node's default.
 * handleResponseThinkTime waits inline, while respondLater hands work to a DelayedResponder that
 * exists only when the step is built with delayed responding on.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.companion.ThinkTimeCompanion;
import com.obvelor.lisa.vse.companion.ThinkTimeCompanionProvider;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * A test node that provides a response back to the client.
 */
public abstract class BaseRespondStep extends VSNode implements CloneImplemented, StepWithErrorHandler
{
    /**
     * Read once from a JVM system property when the class loads; when it is false,
     * processThinkTime skips the step-level think time.
     */
    public static final boolean PROCESS_RESPONSE_STEP_THINK_TIME = Boolean.getBoolean( "lisa.vse.processResponseStepThinkTime" );

    private static final Log log = LogFactory.getLog(BaseRespondStep.class.getName());

    private static final String RESPONSE_LIST_TAG                = "responseList";
    private static final String ON_EXCEPTION_TAG                 = "onExceptionStep";
    private static final String NAME_LIST_TAG                    = "sessionProperties";
    private static final String NAME_TAG                         = "name";

    /**
     * The default test property used to hold the response value.
     */
    public static final String DEFAULT_RESPONSE_PROPERTY = "lisa.vse.response";

    /**
     * Holds the amount of time actually spent delaying the response.
     */
    private static final String THINK_TIME_USED_PROPERTY = "lisa.vse.response.forced.delay";

    /**
     * Defaults apply until initialize or a setter replaces them; onError starts as "abort".
     */
    private       String        responseListProperty = DEFAULT_RESPONSE_PROPERTY;
    private       String        onError              = "abort";
    private       List<String>  sessionProperties    = new ArrayList<String>();
    private       DelayedResponder delayedResponder;

    protected abstract String getResponsePropertyKey();

    protected BaseRespondStep()
    {
        this(false);
    }

    /**
     * The DelayedResponder is created only when this is true; otherwise respondLater throws
     * IllegalStateException, and execute and destroy skip interest tracking.
     */
    protected BaseRespondStep(boolean needDelayedResponding)
    {
        if (needDelayedResponding) {
            this.delayedResponder = new DelayedResponder(this);
        }
        log.debug("configured " + BaseRespondStep.class.getSimpleName() + " with delayedResponder: " + delayedResponder);
    }

    public void initialize(TestCase ts, Element pull) throws TestDefException
    {
        setResponseListProperty(XMLUtils.findChildGetItsText(pull, RESPONSE_LIST_TAG));
        setOnError(XMLUtils.findChildGetItsText(pull, ON_EXCEPTION_TAG));

        Element spe = XMLUtils.findChildElement(pull, NAME_LIST_TAG);
        // Cleared first so that initializing the same step again does not append duplicate names.
        sessionProperties.clear();
        if (spe != null)
        {
            // Each name child's text is added in document order; a missing sessionProperties
            // element leaves the list empty.
            List kids = XMLUtils.getChildNodeList(spe, NAME_TAG, true);
            for (Object element : kids)
            {
                Element name = (Element)element;
                sessionProperties.add(XMLUtils.getChildText(name));
            }
        }
    }

    /**
     * Returns the String test property name for response list. This test property
     * should hold the property name of the proerty containing a list of possible
     * responses for use by the step.
     *
     * @return The String test property name for the property list.
     */
    public String getResponseListProperty()
    {
        return responseListProperty;
    }

    public void setResponseListProperty(String responseListProperty)
    {
        this.responseListProperty = responseListProperty;
    }

    public String getOnError()
    {
        return onError;
    }

    public void setOnError(String onError)
    {
        this.onError = onError;
    }

    /**
     * Returns the live list itself, which the editor's save empties and refills in place.
     */
    public List<String> getSessionProperties()
    {
        return sessionProperties;
    }

    protected final void execute(TestExec ts) throws TestRunException
    {
        try
        {
            if (delayedResponder != null) {
                // Registers interest under this execution's unique id; destroy removes the same
                // id.
                delayedResponder.addInterest(ts.getUniqueId());
            }
            respond(ts);
        }
        catch (Throwable th)
        {
            // Throwable is caught so that errors as well as exceptions become a node-failed event
            // naming the onError step, rather than propagating out of execute.
            log.error("An error occurred executing the " + getName() + " step.", th);
            raiseNodeFailedEvent(ts, getOnError(), getName(), th.toString(), th);
        }
        finally
        {
            // Runs after success or failure, so session properties are finalized and request state
            // is cleared on every path.
            SessionManager.finalizeRequestProcessing(ts, sessionProperties);
            cleanup(ts);
        }
    }

    /**
     * Static, so it can reset a TestExec without a step instance. It reports completion to the
     * request metrics with the think time actually used (0 when none was recorded), then removes
     * the per-request state keys and every property starting with "request_", so the next request
     * on the same TestExec starts clean.
     */
    public static void cleanup(TestExec ts)
    {
        RequestMetricInfo metricInfo = (RequestMetricInfo) ts.getStateObject("lisa.vse.request.metric.info");
        if (metricInfo != null)
        {
            Long thinkTime = (Long) ts.getStateObject(THINK_TIME_USED_PROPERTY);
            long usedThinkTime = thinkTime == null ? 0L : thinkTime;
            metricInfo.requestComplete(usedThinkTime);
        }
        ts.removeState("lisa.vse.execution.mode");
        ts.removeState("lisa.vse.request");
        ts.removeState(BaseRespondStep.DEFAULT_RESPONSE_PROPERTY);
        ts.removeState(BaseRespondStep.THINK_TIME_USED_PROPERTY);
        ts.removeState("lisa.vse.current.session");
        ts.removeState("lisa.vse.responding.transaction");
        ts.removeState("lisa.vse.image.response");
        ts.removeState("lisa.vse.live.response");
        ts.removeState("lisa.vse.matched.transaction");
        ts.removeStatePropsStartingWith("request_");
    }

    protected abstract void respond(TestExec ts) throws Exception;

    protected TransientResponse getResponse(TestExec ts) throws Exception
    {
        return getResponse(ts, getResponseListProperty());
    }

    static TransientResponse getResponse(TestExec ts, String responseListProperty) throws Exception
    {
        // Resolution order: XML text is deserialized, a non-empty list yields its first element,
        // and only a TransientResponse is returned. For example, a list [r1, r2] yields r1, while
        // an empty list, null or any other type yields null.
        Object response = ts.getStateObject(responseListProperty);

        if (response instanceof String) {
            response = Streamer.fromXML((String) response);
        }
        
        if (response instanceof List)
        {
            List l = (List) response;
            if (l.size() > 0) {
                response = l.get(0);
            }
        }

        TransientResponse resp = null;
        if (response instanceof TransientResponse) {
            resp = (TransientResponse) response;
        }

        return resp;
    }

    @SuppressWarnings("unchecked")
    protected List<TransientResponse> getResponseList(TestExec ts) throws Exception
    {
        // Unlike getResponse, this keeps the whole list: a single TransientResponse is wrapped in
        // a one-element list, and null or any other type gives null.
        Object response = ts.getStateObject(getResponseListProperty());
        List<TransientResponse> responseList = null;

        if (response instanceof String) {
            response = Streamer.fromXML(response.toString());
        }
        
        if (response instanceof List) {
            // Unchecked cast; the list's elements are not checked here.
            responseList = (List<TransientResponse>) response;
        } else if (response instanceof TransientResponse) {
            responseList = new ArrayList<TransientResponse>(1);
            responseList.add((TransientResponse)response);
        }
        return responseList;
    }

    protected void handleResponseThinkTime(TestExec ts, TransientResponse resp)
    {
        long thinkTime = determineThinkTime(ts, resp, this);

        RequestMetricInfo metricInfo = (RequestMetricInfo) ts.getStateObject("lisa.vse.request.metric.info");
        long now = System.currentTimeMillis();
        // Time already spent since the request started counts against the delay. Example: think
        // time 500 ms, request started 200 ms ago, so the step sleeps 300 ms; if 600 ms had
        // passed, it would not sleep. Without metric info the full think time is used.
        long remainingThinkTime = metricInfo == null ? thinkTime : (thinkTime - (now
            - metricInfo.getStartTime()));

        if (remainingThinkTime > 0L)
        {
            try
            {
                Thread.sleep(remainingThinkTime);
            }
            catch (InterruptedException ie)
            {
                ts.warn(getName(), "Delay was interrupted", ie);
            }
        }

        // Measured from the moment before sleeping, so this is the delay actually spent (about
        // zero when no sleep was needed); cleanup later reports it to the metrics.
        long actualDelay = System.currentTimeMillis() - now;
        ts.setStateObject(THINK_TIME_USED_PROPERTY, new Long(actualDelay));
    }

    protected void respondLater(TestExec testExec, TransientResponse resp, Runnable runLater)
    {
        if (delayedResponder == null) {
            throw new IllegalStateException(ModuleVSE.resources.get("autogen.vse.stateful.BaseRespondStep.str.0"));
        }

        long delayedMillis = determineThinkTime(testExec, resp, this);
        // The response is squished only when there is a delay to wait out, or when
        // DelayedResponder.FORCE_DELAY is positive and compression is requested; a null response
        // is never touched.
        if (resp != null && ((delayedMillis > 0) || ((DelayedResponder.FORCE_DELAY > 0) && delayedResponder.shouldCompressResponses()))) {
            resp.squish();
        }

        // The response size goes to the DelayedResponder with the delay; a null response counts as
        // 0 bytes.
        long respSizeInBytes = resp == null ? 0 : resp.getMemoryUsed();

        delayedResponder.invokeLater(testExec, runLater, delayedMillis, respSizeInBytes);
    }

    /**
     * Calculates the delay configured in the transient response, consulting a think
     * time companion when one is available.
     */
    public static long determineThinkTime(TestExec ts, TransientResponse vtr, TestNode vseNode)
    {
        // No response means no delay.
        if (vtr == null) {
            return 0;
        }
        String specJSON = vtr.getThinkTimeSpec();
        // A think-time spec carried on the response takes precedence over any companion and is
        // evaluated by the node.
        if (TestExec.hasState(specJSON))
        {
            return vseNode.determineThinkTimeDelay(ts, specJSON);
        }

        ThinkTimeCompanion thinkTimeCompanion = ThinkTimeCompanionProvider.findCompanion(ts);

        if (thinkTimeCompanion == null) {
            cat.debug("companion is null");
            return vseNode.determineThinkTimeDelay(ts, specJSON);
        }
        // The companion needs the request, which may be stored as XML text, so it is deserialized
        // the same way as in getRequest.
        Object req = ts.getStateObject("lisa.vse.request");

        if (req instanceof String) {
            req = Streamer.fromXML((String) req);
        }

        long dd = thinkTimeCompanion.getThinkTime((Request) req, vtr);

        cat.debug("Got think time from companion : " + dd);

        // Long.MIN_VALUE means the companion gave no answer, so the node evaluates the response's
        // spec instead.
        if (dd == Long.MIN_VALUE) { return vseNode.determineThinkTimeDelay(ts, specJSON); }
        return dd;
    }

    /**
     * Drops the interest registered in execute before the parent's teardown.
     */
    public void destroy(TestExec ts)
    {
        if (delayedResponder != null) {
            delayedResponder.removeInterest(ts.getUniqueId());
        }
        super.destroy(ts);
    }

    @Override
    protected void processThinkTime(TestExec ts, String thinkTime, String logTimeShort, String logTimeLong, boolean waitTimeInterruptable) throws InterruptedException
    {
        if (PROCESS_RESPONSE_STEP_THINK_TIME)
        {
            super.processThinkTime(ts, thinkTime, logTimeShort, logTimeLong, waitTimeInterruptable);
        }
        else
        {
            cat.debug("We are deliberately ignoring the think time on the step and will defer to the think time recorded in the service image");
        }
    }

    /**
     * Returns the candidate unchanged, so the last step's response time never shortens the delay.
     */
    public long compensateForLastResponseTime(TestExec ts, long candidateMillis)
    {
        cat.debug("We are deliberately ignoring the response time of the last VSE step");
        return candidateMillis;
    }

    /**
     * The response list name is always written; onError is written only when non-null and the
     * session list only when non-empty, matching initialize, which accepts a missing session list.
     */
    public void writeSubXML(PrintWriter out)
    {
        XMLUtils.streamTagAndChild(out, RESPONSE_LIST_TAG, getResponseListProperty());

        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, getOnError());
        }

        if (sessionProperties.size() > 0)
        {
            XMLUtils.streamOpenTag(out, NAME_LIST_TAG);
            for (String name : sessionProperties)
            {
                XMLUtils.streamTagAndChild(out, NAME_TAG, name);
            }
            XMLUtils.streamCloseTag(out, NAME_LIST_TAG);
        }
    }
}
