/*
 * Registers a messaging step through the Step annotation that keeps all behaviour of
 * GeneralJndiJmsStep. It overrides only the display type name. The annotation ties the step to its
 * controller and editor classes and to the JMS tree icon keys.
 */
package com.obvelor.lisa.esb.wls;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;

/**
 * Handles sending and receiving JMS messages from a BEA WebLogic Server instance.
 *
 */
@Step(nameKey = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStep.name", descriptionKey = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStep.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "bea", controller = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStepController", editor = "com.obvelor.lisa.esb.wls.WlsJndiMessagingStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class WlsJndiMessagingStep extends GeneralJndiJmsStep {

    @Override
    public String getTypeName() {
        // The name is read from the ModuleLegacy resource bundle on every call, so it follows
        // whatever text that bundle holds at the time.
        return ModuleLegacy.resources.get("esb.wls.msg.jndi.step.name");
    }
}
