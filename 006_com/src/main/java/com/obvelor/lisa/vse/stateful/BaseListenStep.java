package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.VSE;
import com.obvelor.lisa.coordinator.VirtualServiceImpl;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.VSNode;
import com.obvelor.lisa.vse.metrics.RequestMetricInfo;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.util.CloneImplemented;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

public abstract class BaseListenStep extends VSNode implements CloneImplemented, StepWithErrorHandler {
    
    private static final Log log = LogFactory.getLog(BaseListenStep.class.getName());
    protected static final String OUTPUT_AS_OBJECT_TAG = "outputAsObject";
    protected static final String ON_EXCEPTION_TAG = "onExceptionStep";

    public static final String DEFAULT_REQUEST_PROPERTY = "lisa.vse.request";
    public static final String CLIENT_ID_PROPERTY = "lisa.vse.request.client.id";
    public static final String REQUEST_RECEIVED = "lisa.vse.stateful.request.received";

    private boolean outputAsObject = false;
    /**
     * This default holds only until initialize runs. After that it is whatever the XML gave,
     * possibly null, and a null value is left out of the written XML.
     */
    private String onError = "abort";

    @Override
    public void initialize(TestCase testCase, Element element) {
        // A missing or unparsable flag defaults to false, so the request is stored as XML.
        setOutputAsObject(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(element, OUTPUT_AS_OBJECT_TAG), false));
        setOnError(XMLUtils.findChildGetItsText(element, ON_EXCEPTION_TAG));
    }

    public boolean isOutputAsObject() {
        return outputAsObject;
    }

    public void setOutputAsObject(boolean outputAsObject) {
        this.outputAsObject = outputAsObject;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String stepName) {
        this.onError = stepName;
    }

    /**
     * Stores the request as this step's response and raises a step response event.
     */
    protected final void setRequest(TestExec testExec, Request request) {
        // set this as the current message, and figure out if it should be XML or a request
        Object stepResponse = setRequest(testExec, request, isOutputAsObject(), true);
        // stepResponse is never null, because the Request object or its XML is always non-null. A
        // null request passed with asObject set would make this throw.
        testExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), stepResponse.toString());
    }

    /**
     * Stores the request, as an object or as XML, in the test state and returns the stored value.
     */
    public static Object setRequest(TestExec testExec, Request request, boolean asObject, boolean setLastResponse) {
        // set this as the current message, and figure out if it should be XML or a request
        Object stepResponse = asObject ? (Object) request : Streamer.toXML(request);
        testExec.setStateObject(DEFAULT_REQUEST_PROPERTY, stepResponse);
        if (setLastResponse) {
            testExec.setLastResponse(stepResponse);
        }

        // Record the execution mode used to handle the request.
        try {
            // A failure here is only logged, so request handling still continues without the mode
            // property.
            testExec.setStateObject("lisa.vse.execution.mode", VSRouterStep.determineExecutionMode(testExec));
        }
        catch(Throwable th) {
            log.error("Failed to set the execution mode for the model instance.", th);
        }

        // set state value to say we have received a request on the VSM.
        requestStarted(testExec);

        // Log the request.
        if (VSE.isInfoEnabled()) {
            // A null request is logged as null rather than being serialized.
            VSE.info(testExec, "Inbound Request", (request == null)? null : request.toJSONString(false));
        }

        return stepResponse;
    }

    public static void requestStarted(TestExec testExec){
        // set state value to say we have received a request on the VSM.
        VirtualServiceImpl service = (VirtualServiceImpl)testExec.getStateObject("LISA_VIRTUAL_SERVICE");
        
        if(service != null){
            RequestMetricInfo metricInfo = new RequestMetricInfo();
            try{
                String vseName = service.getLocalVSE().getName();
                // The first three characters of the service name are dropped. A name shorter than
                // 3 characters throws, which the surrounding catch swallows, leaving the metric
                // info unset.
                String vsName = service.getName().substring(3);
                metricInfo.setOrigin(vseName, vsName);
                testExec.setStateObject("lisa.vse.request.metric.info", metricInfo);
            } catch(Throwable th){
            }
            // This flag is set whenever a service is present, even when the metric info could not
            // be recorded.
            testExec.setStateValue(REQUEST_RECEIVED, Boolean.TRUE);
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        XMLUtils.streamTagAndChild(out, OUTPUT_AS_OBJECT_TAG, String.valueOf(isOutputAsObject()));

        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(out, ON_EXCEPTION_TAG, getOnError());
        }

    }

}
