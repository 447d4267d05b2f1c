/*
 * Base for a step that receives from several receiver assets. It holds its own copy of the
 * operation spec, taken from the spec's metadata in the constructor and rebuilt on clone. Its
 * resources are the destination assets of its receive operations. The step reports that it can
 * deploy to VSE and gives no reason for being unrunnable.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStep;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.test.IVSNode;

import java.util.LinkedList;
import java.util.List;

/**
 * This class allows you to grab a message from many receiver assets.
 */
public abstract class AbstractMultiReceiveStep<MR extends AbstractMultiReceiveOperation<?,?,?>> 
    extends AbstractTimeoutOperationStep<MR> 
    implements IVSNode
{
    private SpecOperation<?, MR> operation;

    public AbstractMultiReceiveStep(SpecOperation<?, MR> operationSpec) {
        super();
        // Only the metadata of the given spec is copied here, not its values.
        operation = (SpecOperation<?, MR>) operationSpec.cloneMetaData();
    }

    public SpecOperation<?, MR> getOperation() {
        return operation;
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractMultiReceiveStep<MR> clone = (AbstractMultiReceiveStep<MR>) super.clone();
        // super.clone would leave both steps sharing one spec object, so the clone gets a fresh
        // metadata copy and then this step's values.
        clone.operation = (SpecOperation<?, MR>) operation.cloneMetaData();
        this.operation.copyValueTo(clone.operation);
        return clone;
    }
    
    protected List<Asset<?>> getResourceAssets() {
        final List<? extends MessagingReceiveOperation<?, ?>> list = getOperation().getOperation().getReceiveOperations();
        // Returns null, not an empty list, when there are no receive operations. Operations
        // without a destination asset are skipped, so the list can still come back empty.
        if (list == null || list.isEmpty()) return null;
        final List<Asset<?>> assets = new LinkedList<Asset<?>>();
        for (MessagingReceiveOperation<?, ?> operation : list) {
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
}
