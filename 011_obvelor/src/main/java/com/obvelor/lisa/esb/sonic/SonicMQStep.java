/*
 * Defines a Sonic MQ test step built on JMSNode that is fixed to the "SONICMQ" connection type and
 * takes its type name and default step name from resources.
 */
package com.obvelor.lisa.esb.sonic;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.JMSNode;

@Step(
     nameKey = "com.obvelor.lisa.esb.sonic.SonicMQStep.name",
     descriptionKey = "com.obvelor.lisa.esb.sonic.SonicMQStep.description",
     moduleKey = "com.obvelor.lisa.esb.ModuleESB",
     category = "Sonic",
     controller = "com.obvelor.lisa.esb.sonic.SonicMQStepController",
     editor = "com.obvelor.lisa.esb.sonic.SonicMQStepEditor",
     iconSmall= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
     iconLarge= "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class SonicMQStep extends JMSNode {
   
    /**
     * Uses the same resource key as SonicJndiStep, so both steps get the same default name.
     */
    public static final String DEFAULT_STEP_NAME = ModuleESB.resources.get("autogen.esb.sonic.SonicJndiStep.str.0");    
    
    public SonicMQStep() {
    }

    /**
     * Sets the inherited default connection type to the same "SONICMQ" string that
     * getConnectionType returns. The two literals must stay equal.
     */
    @Override
    protected void preInitSetup() {
        defConnectionType = "SONICMQ";
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.sonic.mq.step.name");
    }

    @Override
    public String getConnectionType() {
        return "SONICMQ";
    }

    @Override
    protected String getDefaultStepName() {
        return DEFAULT_STEP_NAME;
    }
}
