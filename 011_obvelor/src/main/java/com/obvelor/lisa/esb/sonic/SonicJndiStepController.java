/*
 * Gives the Sonic JNDI step its JMS tree icons from the legacy module resources and creates new
 * SonicJndiStep instances for the inherited JNDI JMS controller logic.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.AbstractGeneralJndiJmsStepController;

import javax.swing.Icon;

public class SonicJndiStepController extends AbstractGeneralJndiJmsStepController<SonicJndiStep> {
    /**
     * Matches the controller string in the SonicJndiStep step annotation.
     */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.sonic.SonicJndiStepController";

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    /**
     * Returns a new step on every call.
     */
    @Override
    protected SonicJndiStep createImpl() {
        return new SonicJndiStep();
    }
}
