/*
 * Base for listen steps that make a live call and publish what comes back. The request is read
 * from a configurable test-state property, held either as a Request object or as its XML text. The
 * responses are stored as a list under two state properties and as the last response. When the
 * first response is unknown and the mode is FAILOVER, the next node is switched to a configured
 * lookup step. Settings round-trip through initialize and writeSubXML, after the parent's tags.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.IVSLiveInvocationNode;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

public abstract class BaseLiveInvocationStep extends BaseListenStep implements IVSLiveInvocationNode {

    @NonNls
    public static final String   copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";
    @NonNls
    private static final Log     log             = LogFactory.getLog(BaseLiveInvocationStep.class.getName());

    protected static final String REQUEST_PROP_NAME_TAG = "requestPropertyName";
    private static final String LOOKUP_STEP_TAG     = "vseLookupStep";

    public static final String DEFAULT_RESPONSE_PROPERTY   = "lisa.vse.live.response";

    /**
     * This defaults to the property that BaseListenStep stores incoming requests under, and
     * initialize replaces it with the element's text.
     */
    private String              requestPropertyName = DEFAULT_REQUEST_PROPERTY;
    /**
     * Null means no lookup step is set; writeSubXML then leaves out its tag.
     */
    private String              lookupStep        = null;


    @Override
    public void initialize(TestCase testCase, Element element) {
        super.initialize(testCase, element);

        setRequestPropertyName(XMLUtils.findChildGetItsText(element, REQUEST_PROP_NAME_TAG));
        setLookupStep(XMLUtils.findChildGetItsText(element, LOOKUP_STEP_TAG));
    }

    public String getRequestPropertyName() {
        return requestPropertyName;
    }

    public void setRequestPropertyName(String newName) {
        this.requestPropertyName = newName;
    }

    /**
     * Return the name of the lookup step, or NULL if none
     *
     * @return the name of the lookup step, or NULL if none
     */
    public String getLookupStep() {
        return lookupStep;
    }

    public void setLookupStep(String stepName) {
        this.lookupStep = stepName;
    }

    /**
     * A null step leaves the current lookup step unchanged rather than clearing it.
     */
    public void setLookupStep(@SuppressWarnings("TypeMayBeWeakened") TestNode step) {
        if (step != null) {
            setLookupStep(step.getName());
        }
    }

    protected Request getRequest(TestExec testExec) {
        Object object = testExec.getStateObject(getRequestPropertyName());
        // Strings are parsed back with Streamer.fromXML, and anything else is cast directly. So a
        // value stored as XML by setRequest, or stored as an object, both give a Request, and an
        // absent property gives null.
        return (object instanceof String) ? (Request) Streamer.fromXML((String) object) : (Request) object;
    }

    protected final void setResponse(TestExec testExec, Response response) throws TestRunException {
        // A stored Response becomes a transient copy and then a one-element list, so every
        // overload ends in the list version.
        setResponse(testExec, response.createTransientCopy());
    }

    protected final void setResponse(TestExec testExec, TransientResponse response) throws TestRunException {
        setResponse(testExec, Arrays.asList(response));
    }

    protected final void setResponse(TestExec testExec, List<TransientResponse> responses) throws TestRunException {
        testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(),
                            ModuleVSE.resources.get("autogen.vse.stateful.BaseLiveInvocationStep.str.0", responses.size()));
        // The whole list is stored as one object or as one XML document, following the same
        // outputAsObject switch used for requests.
        Object object = this.isOutputAsObject() ? (Object) responses : Streamer.toXML(responses);
        testExec.setStateObject(DEFAULT_RESPONSE_PROPERTY,object);
        // The same value is also stored under lisa.vse.response, besides the live-response
        // property and the last response.
        testExec.setStateObject("lisa.vse.response",object);
        testExec.setLastResponse(object);

        //Whenever we respond and the recorded live invocation was unknown, go check a stand-in service if executing in failover mode.
        if(responses.size() > 0 && responses.get(0).isUnknown() && ExecutionMode.getExecutionMode(testExec) == ExecutionMode.FAILOVER) {
            // Only the first response's unknown flag is checked, so an empty list never redirects.
            // A failover redirect with no lookup step configured is an error rather than a silent
            // fall-through.
            if(StrUtil.isEmpty(this.lookupStep)) {
                throw new TestRunException(getName(), ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.BaseLiveInvocationStep.no.lookup"), null);
            }

            // This names the lookup step as the next node, replacing the step that would otherwise
            // follow.
            testExec.setNextNode(this.lookupStep);
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        super.writeSubXML(out);

        // The request property name is always written, after the parent's tags. The lookup step is
        // written only when set, matching the optional read in initialize.
        XMLUtils.streamTagAndChild(out, REQUEST_PROP_NAME_TAG, getRequestPropertyName());
        if (getLookupStep() != null) {
            XMLUtils.streamTagAndChild(out, LOOKUP_STEP_TAG, getLookupStep());
        }
    }
}
