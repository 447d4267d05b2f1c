/*
 * Wires the on-live-invoking target of a VSE respond step into the step connection model. It adds
 * that target as an extra alternate connection, and when a connection's target step is renamed it
 * pushes the new name into both the step and its editor.
 */
package com.obvelor.lisa.messaging.vse;

import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.AbstractOperationStepEditor;
import com.obvelor.lisa.messaging.builder.AbstractMultiSendStepController;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

public abstract class AbstractVseRespondStepController<S extends AbstractVseRespondStep<?, ?>>
        extends
        AbstractMultiSendStepController<S>
{
    /**
     * Label text that serves as the display name of the on-live-invoking connection and also as
     * the key for recognising that connection later.
     */
    public static final String ONLIVEINVOKING_DISPLAY_NAME = ModuleAsset.resources.get("asset.ui.step.onliveinvoking2.label");

    @Override
    public void gatherOtherConnections(Collection<StepConnection> conns)
    {
        super.gatherOtherConnections(conns);
        // The step's current on-live-invoking target is reported as an alternate connection under
        // the label above.
        String poss = ((AbstractVseRespondStep<?, ?>) getStep()).getOnLiveInvoking();
        StepConnection.alternate(getName(), poss, ONLIVEINVOKING_DISPLAY_NAME, this, conns);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection conn, String newstep)
    {
        // The parent handles its own connections first; the branches below only add handling for
        // on-error and on-live-invoking.
        super.secondaryStepReferenceChanged(conn, newstep);
        if (conn.getType() == StepConnectionType.ON_ERROR)
        {
            ((AbstractOperationStepEditor<?>) getEditor()).setOnError(newstep);
        }
        else if ((conn.getType() == StepConnectionType.ALTERNATE) && ONLIVEINVOKING_DISPLAY_NAME.equals(conn.toString()))
        {
            ((AbstractVseRespondStep<?, ?>) getStep()).setOnLiveInvoking(newstep);
            ((AbstractVseRespondStepEditor<?>) getEditor()).setOnLiveInvoking(newstep);
        }
    }
}
