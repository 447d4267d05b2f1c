/*
 * Sends the current VSE responses as messages and closes out request processing, choosing its
 * branch from the live invocation state kept by AbstractVseLiveInvocationStep. Unless a live
 * invocation is ACTIVE, preEvaluateOperation queues one message per TransientResponse read from
 * state, with its operation name, think time and reply-to flag. execute runs the send for NONE and
 * ACTIVE. It finalizes the request and cleans up for NONE and FINISHED, resets FINISHED back to
 * NONE, and for ACTIVE jumps to the onLiveInvoking node.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendOperation;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStep;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.vse.stateful.BaseRespondStep;
import com.obvelor.lisa.vse.stateful.SessionManager;
import com.obvelor.lisa.vse.stateful.model.Streamer;
import com.obvelor.lisa.vse.stateful.model.TransientResponse;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

/**
 * A step that sends the current VSE responses as messages.
 *
 */
public abstract class AbstractVseRespondStep<M, MS extends AbstractMultiSendOperation<M, ?, ?>> extends AbstractMultiSendStep<MS> implements IVSNode {

    /**
     * 'onLiveInvoking' - the node to go to next while a live invocation is active
     */
    @NonNls
    private static final String ONLIVEINVOKING_NODE = "onLiveInvoking";

    /**
     * Next node name used while a live invocation is ACTIVE; defaults to "continue" and is
     * replaced only when the step XML has an onLiveInvoking child.
     */
    private String onLiveInvoking = "continue";

    public AbstractVseRespondStep(SpecOperation<M, MS> operationSpec) {
        super(operationSpec);
    }

    public String getOnLiveInvoking() {
        return onLiveInvoking;
    }
    
    public void setOnLiveInvoking(String value) {
        onLiveInvoking = value;
    }

    @Override
    protected void preEvaluateOperation(final AssetContext context, final TestExec subExec,final MS opr, @Nullable ProgressCallback pcb) throws LisaException {
        // During an ACTIVE live invocation no VSE responses are queued here.
        if (AbstractVseLiveInvocationStep.getLiveInvocationState(subExec) != AbstractVseLiveInvocationStep.LiveInvocationState.ACTIVE) {
            List<TransientResponse> vseResponseList = getResponseList(subExec);
            if (vseResponseList != null) {
                for (TransientResponse vseResponse : vseResponseList) {
                    String operationName = MessagingVseUtils.getResponseOperationName(vseResponse);
                    Payload<? extends M> payload = readPayload(context, vseResponse);
                    boolean ignoreReplyTo = MessagingVseUtils.isIgnoreReplyTo(vseResponse);
                    // Think time comes from BaseRespondStep for this response and the current
                    // node, so each message can carry its own delay.
                    long thinkTime = BaseRespondStep.determineThinkTime(subExec, vseResponse, subExec.getCurrentNode());
                    opr.addMessage(payload, operationName, thinkTime, ignoreReplyTo);
                }
            }
        }
    }
    
    protected abstract Payload<? extends M> readPayload(AssetContext assetContext, TransientResponse vseResponse);

    @Override
    public void execute(TestExec subExec) throws TestRunException {
        // Example: after a live invocation reaches FINISHED, this step sends nothing, resets the
        // state to NONE and finalizes, so the next request starts from NONE.
        switch (AbstractVseLiveInvocationStep.getLiveInvocationState(subExec)) {
            case NONE:
                getOperation().getOperation().setIsResponse(true);
                super.execute(subExec);
                SessionManager.finalizeRequestProcessing(subExec, new ArrayList<>());
                BaseRespondStep.cleanup(subExec);
                break;
            case ACTIVE:
                getOperation().getOperation().setIsResponse(true);
                super.execute(subExec);
                // A null onLiveInvoking leaves the next node unset here.
                if (getOnLiveInvoking() != null) {
                    subExec.setNextNode(getOnLiveInvoking());
                }
                break;
            case FINISHED:
                // Resetting first means a later getLiveInvocationState returns NONE, since setting
                // NONE removes the state entry.
                AbstractVseLiveInvocationStep.setLiveInvocationState(subExec, AbstractVseLiveInvocationStep.LiveInvocationState.NONE);
                SessionManager.finalizeRequestProcessing(subExec, new ArrayList<>());
                BaseRespondStep.cleanup(subExec);
                break;
            default:break;
        }
    }
    
    protected List<TransientResponse> getResponseList(TestExec subExec) {
        // Accepts XML text, which is parsed with Streamer.fromXML, a list, or a single
        // TransientResponse wrapped as a one-item list; anything else, and null, gives null.
        Object rsp = subExec.getStateObject("lisa.vse.response");
        if (rsp == null) {
            return null;
        }
        if (rsp instanceof String) {
            rsp = Streamer.fromXML(rsp.toString());
        }
        if (rsp instanceof List<?>) {
            return (List<TransientResponse>)rsp;
        } else if (rsp instanceof TransientResponse) {
            return Collections.singletonList((TransientResponse) rsp);
        } else {
            return null;
        }
    }
    
    @Override
    public void initialize(TestCase theTest, Element xml) throws TestDefException {
        super.initialize(theTest, xml);
        String onLiveInvoking = XMLUtils.findChildGetItsText(xml, ONLIVEINVOKING_NODE);
        // An absent tag keeps the current value instead of setting null.
        if (onLiveInvoking != null) {
            setOnLiveInvoking(onLiveInvoking);
        }
    }
    
    @Override
    public void writeSubXML(PrintWriter w) {
        super.writeSubXML(w);
        // Nothing is written when null, so a fresh step loaded from this XML keeps the default
        // "continue".
        if (getOnLiveInvoking() != null) {
            XMLUtils.streamTagAndChild(w, ONLIVEINVOKING_NODE, getOnLiveInvoking());
        }
    }

    public boolean isQuietTheDefault() {
        return true;
    }

    public boolean canDeployToCS() {
        return false;
    }

    @Override
    public boolean canDeployToVSE() {
        return true;
    }
}
