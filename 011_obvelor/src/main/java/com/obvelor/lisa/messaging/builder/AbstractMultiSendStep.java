/*
 * Base for a step that sends to several destinations. It keeps its own spec copy: metadata at
 * construction, and metadata plus values on clone. Its resources are the destination assets of the
 * send-operation map's values. It also keeps one lazily created DelayedResponder: the first
 * getDelayedResponder call creates it and registers that TestExec's unique id, and destroy removes
 * the id and drops the responder before the parent cleanup runs.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.operation.AbstractOperationStep;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.test.IVSNode;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.vse.stateful.DelayedResponder;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class allows you to send messages to different destinations.
 */
public abstract class AbstractMultiSendStep<MS extends AbstractMultiSendOperation<?,?,?>> extends AbstractOperationStep<MS> implements IVSNode {

    private SpecOperation<?, MS> operation;
    /**
     * The responder stays null until getDelayedResponder is first called, and is reset to null by
     * destroy.
     */
    private DelayedResponder delayedResponder;

    public AbstractMultiSendStep(SpecOperation<?, MS> operationSpec) {
        super();
        // Only the metadata is copied here. Values come over only in clone.
        operation = (SpecOperation<?, MS>) operationSpec.cloneMetaData();
    }

    public SpecOperation<?, MS> getOperation() {
        return operation;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractMultiSendStep<MS> clone = (AbstractMultiSendStep<MS>) super.clone();
        clone.operation = (SpecOperation<?, MS>) operation.cloneMetaData();
        // The clone gets its own spec object carrying this step's values, so editing one step does
        // not change the other.
        this.operation.copyValueTo(clone.operation);
        return clone;
    }
    
    protected List<Asset<?>> getResourceAssets() {
        final Map<String, ? extends MessagingOperation<?, ?>> map = getOperation().getOperation().getSendOperations();
        // Returns null for a missing or empty map. Sends without a destination asset are left out.
        if (map == null || map.isEmpty()) return null;
        final List<Asset<?>> assets = new LinkedList<Asset<?>>();
        for (MessagingOperation<?, ?> operation : map.values()) {
            Asset<?> asset = operation.getDestinationAsset();
            if (asset != null) {
                assets.add(asset);
            }
        }
        return assets;
    }
    
    public boolean canDeployToVSE() {
        return true;
    }
    
    public String getNotRunnableReason() {
        return null;
    }
    
    public DelayedResponder getDelayedResponder(TestExec testExec) {
        // A later call with a different TestExec returns the same responder without registering
        // that TestExec's id.
        if (this.delayedResponder == null) {
            this.delayedResponder = new DelayedResponder(this);
            this.delayedResponder.addInterest(testExec.getUniqueId());
        }
        return this.delayedResponder;
    }
    
    @Override
    public void destroy(TestExec testExec) {
        // The interest removed is that of the TestExec passed to destroy, which may differ from
        // the one registered at creation.
        if (this.delayedResponder != null) {
            this.delayedResponder.removeInterest(testExec.getUniqueId());
            this.delayedResponder = null;
        }
        super.destroy(testExec);
    }
}
