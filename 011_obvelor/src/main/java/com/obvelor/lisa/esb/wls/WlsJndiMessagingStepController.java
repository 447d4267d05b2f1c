/*
 * Editor-side controller for the WebLogic messaging step that inherits its JNDI/JMS editing logic
 * and supplies only the concrete step instance and the JMS tree icons.
 */
package com.obvelor.lisa.esb.wls;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.AbstractGeneralJndiJmsStepController;

import javax.swing.Icon;

public class WlsJndiMessagingStepController extends AbstractGeneralJndiJmsStepController<WlsJndiMessagingStep> {
    	/**
    	 * Fully qualified name of this class, kept as a plain string constant.
    	 */
    	@NonNls public static final String CLASS = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStepController";

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    @Override
    protected WlsJndiMessagingStep createImpl() {
        // Each call returns a new, unconfigured step, and the generic parameter of the base class
        // fixes its type.
        return new WlsJndiMessagingStep();
    }

}
