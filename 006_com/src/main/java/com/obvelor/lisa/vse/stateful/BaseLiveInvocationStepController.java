/*
 * Editor controller that keeps a live invocation step's lookup step in line with the step graph.
 * gatherOtherConnections adds an alternate connection, labelled with the localized failover name,
 * from this step to its lookup step. When that connection is re-pointed, or a step it names is
 * renamed, the stored lookup step name is updated to match. Subclasses can return false from
 * supportsFailover to drop the connection.
 */
package com.obvelor.lisa.vse.stateful;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.vse.ModuleVSE;
import com.obvelor.util.StrUtil;

import java.util.Collection;

public abstract class BaseLiveInvocationStepController<C extends BaseLiveInvocationStep> extends
                                                                                        StepDelegateController<C> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 CA, Inc.  All rights reserved";

    private static final String FAILOVER_NAME =
            ModuleVSE.resources.get("com.obvelor.lisa.vse.stateful.protocol.DefaultVSMFactory.failover");

    
    protected boolean supportsFailover(){
        return true;
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        super.gatherOtherConnections(stepConnections);

        if (supportsFailover()){
            C step = getStep();
            String onStandIn = (step == null) ? null : step.getLookupStep();
            // A null target is passed when there is no step or no lookup step.
            StepConnection.alternate(getName(), onStandIn, FAILOVER_NAME, this, stepConnections);
        }
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);

        C step = getStep();
        // Point the lookup step at the new target of the failover connection.
        if (step != null && connection.getSourceStep().equals(getName()) &&
            connection.getType() == StepConnectionType.ALTERNATE &&
            connection.toString().equals(FAILOVER_NAME)) {
            // Only an alternate connection from this step whose text equals FAILOVER_NAME, the
            // label given in gatherOtherConnections, is treated as the failover link.
            step.setLookupStep(newTargetStep);
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);

        C step = getStep();
        // Only an exact match is updated: renaming "Lookup" to "Lookup2" changes a lookup step of
        // "Lookup" but leaves "Lookup1".
        if (step != null && StrUtil.safeString(step.getLookupStep()).equals(oldName)) {
            step.setLookupStep(newName);
        }
    }
}
