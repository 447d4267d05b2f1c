/*
 * Defines the Sonic JNDI JMS test step, which inherits its JMS behaviour from GeneralJndiJmsStep
 * and only supplies its type name and default step name from resource bundles.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;

/**
 * The controller and editor are named here as class-name strings, so they must match the CLASS
 * constants of SonicJndiStepController and SonicJndiStepEditor.
 */
@Step(
     nameKey = "com.obvelor.lisa.esb.sonic.SonicJndiStep.name",
     descriptionKey = "com.obvelor.lisa.esb.sonic.SonicJndiStep.description",
     moduleKey = "com.obvelor.lisa.esb.ModuleESB",
     category = "Sonic",
     controller = "com.obvelor.lisa.esb.sonic.SonicJndiStepController",
     editor = "com.obvelor.lisa.esb.sonic.SonicJndiStepEditor",
     iconSmall= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
     iconLarge= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class SonicJndiStep extends GeneralJndiJmsStep {
    
    /**
     * Read once at class load. SonicMQStep reads the same resource key, so both steps share this
     * default name.
     */
    public static final String DEFAULT_STEP_NAME = ModuleESB.resources.get("autogen.esb.sonic.SonicJndiStep.str.0");    
    
    public SonicJndiStep() {
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.sonic.mq.jndi.step.name");
    }

    @Override
    protected String getDefaultStepName() {
        return DEFAULT_STEP_NAME;
    }
}
