package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;

/**
 * JCaps Messaging step
 */
@Step(category = "JCAPS", controller = "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStepController", editor = "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStepEditor", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", descriptionKey = "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStep.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", nameKey = "com.obvelor.lisa.esb.jcaps.JCapsNativeMessagingStep.name")
public class JCapsNativeMessagingStep extends JMSNode {
    /** The default name instance */
    @NonNls
    public static final String DEFAULT_STEP_NAME = "JCAPS";

    /**
     * Called before initial setup, set the default connection type
     */
    protected void preInitSetup() {
        // Runs before initial setup so the base node starts with the JCAPSNATIVE connection type.
        defConnectionType = "JCAPSNATIVE";
    }

    /**
     * @return the type name of this step
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.jcaps.msg.step.name");
    }

    /**
     * Returns connection type
     *
     * @return always "JCAPSNATIVE"
     */
    public String getConnectionType() {
        // This fixed value must match the one set in preInitSetup.
        return "JCAPSNATIVE";
    }

    /**
     * @return the default step name
     */
    protected String getDefaultStepName() {
        return DEFAULT_STEP_NAME;
    }
}
