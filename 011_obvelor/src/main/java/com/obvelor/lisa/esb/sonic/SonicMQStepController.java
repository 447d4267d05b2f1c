/*
 * Supplies the legacy JMS tree icons for the Sonic MQ step and creates SonicMQStep instances for
 * the inherited JMS node controller logic.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class SonicMQStepController extends AbstractJMSNodeController<SonicMQStep> {
    /**
     * Matches the controller string in the SonicMQStep step annotation.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sonic.SonicMQStepController";
    @NonNls
    public static final String NAME = "SonicMQStepEditor";    

    public SonicMQStepController() {
    }

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    /**
     * Returns a new step on every call, so no state is shared between created steps.
     */
    @Override
    protected SonicMQStep createImpl() {
        return new SonicMQStep();
    }  
}
