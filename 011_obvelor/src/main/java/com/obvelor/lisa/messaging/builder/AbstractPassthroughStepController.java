/*
 * Controller for passthrough steps that exposes the step's on-live-invoking target as an extra
 * alternate connection labelled ONLIVEINVOKING_DISPLAY_NAME. When a connection with that label is
 * retargeted, it writes the new target back to the step and to the editor.
 */
package com.obvelor.lisa.messaging.builder;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.AbstractTimeoutOperationStepController;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

public abstract class AbstractPassthroughStepController<P extends AbstractPassthroughOperation<?,?,?,?>, S extends AbstractPassthroughStep<P>> 
    extends AbstractTimeoutOperationStepController<S> 
{

    public static final String ONLIVEINVOKING_DISPLAY_NAME = ModuleAsset.resources.get("asset.ui.step.onliveinvoking1.label");

    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        super.gatherOtherConnections(stepConnections);

        final String onLiveinvoking = getStep().getOnLiveInvoking();

        // This connection runs from this step to the on-live-invoking target and is added after
        // the inherited connections.
        StepConnection.alternate(getName(), onLiveinvoking, ONLIVEINVOKING_DISPLAY_NAME, this, stepConnections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);

        // A connection matches only when it is ALTERNATE and its text equals the display label.
        // Other alternate connections are left to the parent handling alone.
        if ((connection.getType() == StepConnectionType.ALTERNATE) && (ONLIVEINVOKING_DISPLAY_NAME.equals(connection.toString()))) {
            getStep().setOnLiveInvoking(newTargetStep);
            ((AbstractPassthroughStepEditor) (Object) getEditor()).setOnLiveInvoking(newTargetStep);
        }
    }

}
