package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

/**
 * Controller of a step that runs an operation with a timeout: besides the next step, the step
 * connects to its on-error step and, as an alternate connection, to its on-timeout step.
 *
 * @param <S> the step class.
 */
public abstract class AbstractTimeoutOperationStepController<S extends AbstractTimeoutOperationStep<?>> extends StepDelegateController<S> {

    /**
     * The name of the on-timeout connection.
     */
    public static final String ONTIMEOUT_DISPLAY_NAME = ModuleAsset.resources.get("asset.ui.step.ontimeout.label");

    @Override
    public void gatherOtherConnections(Collection<StepConnection> connections) {
        super.gatherOtherConnections(connections);
        StepConnection.onError(getName(), getStep().getOnError(), this, connections);
        StepConnection.alternate(getName(), getStep().getOnTimeout(), ONTIMEOUT_DISPLAY_NAME, this, connections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        if (connection.getType() == StepConnectionType.ON_ERROR) {
            getStep().setOnError(newTargetStep);
        } else if (connection.getType() == StepConnectionType.ALTERNATE && ONTIMEOUT_DISPLAY_NAME.equals(connection.toString())) {
            getStep().setOnTimeout(newTargetStep);
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);
        if (oldName == null) {
            return;
        }
        if (oldName.equals(getStep().getOnError())) {
            getStep().setOnError(newName);
        }
        if (oldName.equals(getStep().getOnTimeout())) {
            getStep().setOnTimeout(newName);
        }
    }
}
