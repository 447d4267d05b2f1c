/*
 * Forwards a virtual service request to a live endpoint and returns the reply as VSE responses.
 * Before the send operation runs, preEvaluateOperation loads the request from test state and
 * queues its payload, read by the subclass's readPayload, under the request's operation name.
 * handleResponse then records the live invocation state in the test state. The state is ACTIVE
 * while the operation reports itself paused. Otherwise it is FINISHED, and any payload list left
 * in state is converted into TransientResponse objects and published by setResponse. The static
 * state accessors are also used by the respond step to choose its branch.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughOperation;
import com.obvelor.lisa.messaging.builder.AbstractPassthroughStep;
import com.obvelor.lisa.test.IVSLiveInvocationNode;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.lisa.vse.stateful.model.Request;
import com.obvelor.lisa.vse.stateful.model.Response;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;
import com.obvelor.lisa.test.TestEvent;

/**
 * A step to send a message and return the response.
 */
@Step(
        moduleKey = "com.obvelor.lisa.messaging.ModuleMessaging",
        nameKey = "jms.vse.passthrough.node.name",
        descriptionKey = "gui.help.editor.nodes.jms.vse.passthrough",
        category = "virtServEnvNodes",
        controller = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepController",
        editor = "com.obvelor.lisa.messaging.vse.JmsVseLiveInvocationStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.vse.lg",
        status = TestObjectStatus.ACTIVE)
public abstract class AbstractVseLiveInvocationStep<M, P extends AbstractPassthroughOperation<M, ?, ?, ?>> extends AbstractPassthroughStep<P> implements IVSNode, IVSLiveInvocationNode {

    /**
     * "lisa.hidden.messaging.liveinvocationstate"
     */
    @NonNls
    public static final String PROP_LIVE_INVOCATION_STATE = "lisa.hidden.messaging.liveinvocationstate";
    @NonNls
    private static final String OUTPUT_AS_OBJECT_TAG = "outputAsObject";

    /**
     * Chooses whether setResponse publishes the response list as objects or as XML from
     * Streamer.toXML; persisted under OUTPUT_AS_OBJECT_TAG.
     */
    private boolean outputAsObject;

    public AbstractVseLiveInvocationStep(SpecOperation<M, P> operationSpec) {
        super(operationSpec);
    }
    
    /**
     * Subclasses turn the VSE request into a payload of the operation's message type M.
     */
    protected abstract Payload<? extends M> readPayload(AssetContext assetContext, Request request);

    public boolean isOutputAsObject() {
        return outputAsObject;
    }
    
    public void setOutputAsObject(boolean val) {
        outputAsObject = val;
    }

    @Override
    protected void preEvaluateOperation(AssetContext context, final TestExec subExec,final  P opr, @Nullable ProgressCallback pcb) throws LisaException {
        Request vseRequest = getRequest(subExec);
        // With no request in state, no message is added here.
        if (vseRequest != null) {
            String operationName = MessagingVseUtils.getRequestOperationName(vseRequest);
            Payload<? extends M> payload = readPayload(context, vseRequest);
            opr.getSendOperation().addMessage(payload, operationName, 0L, true);
        }
    }
    
    private static Request getRequest(final TestExec subExec) {
        Object orq = subExec.getStateObject("lisa.vse.request");
        // The request may be held either as XML text, which is parsed back, or as a Request
        // object; null passes through as null.
        return (orq instanceof String) ? ((Request) Streamer.fromXML((String)orq)) : (Request)orq;
    }
    
    @Override
    protected void handleResponse(AssetContext context, final TestExec subExec,final  P opr, Object responseObj, final ProgressCallback pcb) throws LisaException {
        // While the operation reports paused, the state becomes ACTIVE, which makes the respond
        // step send and then branch to its onLiveInvoking node; the response goes through the base
        // handling.
        if (opr.isPaused(context, subExec)) {
            setLiveInvocationState(subExec, LiveInvocationState.ACTIVE);
            super.handleResponse(context, subExec, opr, responseObj, pcb);
        } else {
            setLiveInvocationState(subExec, LiveInvocationState.FINISHED);
            List<KeyValuePair<String, Payload<? extends M>>> payLst = (List<KeyValuePair<String, Payload<? extends M>>>) subExec.getStateValue("LASTRESPONSEPAYLOADLIST"); 
            // Without a payload list the base handling is used; when a list is present, it is
            // removed from state before conversion so it is not read twice.
            if (payLst == null || payLst.isEmpty()) {
                super.handleResponse(context, subExec, opr, responseObj, pcb);
            } else {
                subExec.removeState("LASTRESPONSEPAYLOADLIST");
                List<TransientResponse> responseList = new ArrayList<TransientResponse>(payLst.size());
                for (KeyValuePair<String, Payload<? extends M>> pair : payLst) {
                    Response resp = new com.obvelor.lisa.vse.stateful.model.Response();
                    String og = pair.getKey();
                    // Each pair's key is an operation name that selects both the response's
                    // operation and the receiver data whose receive operation goes to toResponse;
                    // two entries give a two-item responseList in list order.
                    MessagingVseUtils.toResponse(resp, context, subExec, og, pair.getValue(), opr.getReceiveOperation().getReceiverData(og).getReceiveOperation());
                    responseList.add(resp.createTransientCopy());
                }
                setResponse(subExec, responseList);
            }
        }
    }

    protected final void setResponse(final TestExec subExec, List<TransientResponse> responseList) {
        // Raises a node response event carrying the response count, then stores the same object
        // both under lisa.vse.live.response and as the last response.
        subExec.raiseEvent(TestEvent.EVENT_NODERESPONSE, getName(), ModuleVSE.resources.get("autogen.vse.stateful.BaseLiveInvocationStep.str.0", responseList.size()));
        Object obj = isOutputAsObject() ? responseList : Streamer.toXML(responseList);
        subExec.setStateObject("lisa.vse.live.response", obj);
        subExec.setLastResponse(obj);
    }

    protected final void clearResponse(final TestExec subExec) {
        subExec.removeState("lisa.vse.live.response");
    }

    @Override
    public void initialize(TestCase theTest, Element xml) throws TestDefException {
        super.initialize(theTest, xml);
        setOutputAsObject(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(xml, OUTPUT_AS_OBJECT_TAG), false));
    }

    @Override
    public void writeSubXML(PrintWriter w) {
        super.writeSubXML(w);
        XMLUtils.streamTagAndChild(w, OUTPUT_AS_OBJECT_TAG, String.valueOf(isOutputAsObject()));
    }

    /**
     * Tracks a live invocation across steps: NONE when none is recorded, ACTIVE while the
     * operation is paused, FINISHED once its response has been handled.
     */
    public static enum LiveInvocationState {
        NONE,
        ACTIVE,
        FINISHED
    }
    
    public static LiveInvocationState getLiveInvocationState(final TestExec exec) {
        // An absent value reads as NONE, which matches setLiveInvocationState removing the entry
        // rather than storing NONE.
        final LiveInvocationState state = (LiveInvocationState)exec.getStateValue(AbstractVseLiveInvocationStep.PROP_LIVE_INVOCATION_STATE);
        return state == null ? LiveInvocationState.NONE : state;
    }

    public static void setLiveInvocationState(final TestExec exec, final LiveInvocationState value) {
        // null is treated like NONE, so both remove the state entry.
        if (value == null || value == LiveInvocationState.NONE) {
            exec.removeState(AbstractVseLiveInvocationStep.PROP_LIVE_INVOCATION_STATE);
        } else {
            exec.setStateValue(AbstractVseLiveInvocationStep.PROP_LIVE_INVOCATION_STATE, value, false);
        }
    }


    public boolean isQuietTheDefault() {
        return true;
    }

    public boolean canDeployToCS() {
        return false;
    }

    public boolean canDeployToVSE() {
        return true;
    }

    public String getNotRunnableReason() {
        return null;
    }
}
