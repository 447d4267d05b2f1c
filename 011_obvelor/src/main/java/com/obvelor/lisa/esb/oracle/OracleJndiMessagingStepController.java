/*
 * Gives the Oracle JNDI step its tree icons and creates new step instances, with everything else
 * coming from AbstractGeneralJndiJmsStepController.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.AbstractGeneralJndiJmsStepController;

import javax.swing.Icon;

public class OracleJndiMessagingStepController extends AbstractGeneralJndiJmsStepController<OracleJndiMessagingStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.oracle.OracleJndiMessagingStepController";

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    /**
     * Returns a new, unconfigured step on every call.
     */
    protected OracleJndiMessagingStep createImpl() {
        return new OracleJndiMessagingStep();
    }
}
