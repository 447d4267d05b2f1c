/*
 * Defines a JMS step preset for the webMethods Broker connection type, with its name, editor,
 * controller and icons declared in the @Step annotation.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;

@Step(
        nameKey = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStep.name",
        descriptionKey = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStep.description",
        moduleKey = "com.obvelor.lisa.esb.ModuleESB",
        category = "webMethods",
        controller = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStepController",
        editor = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStepEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
)
public class WebmethodsBrokerStep extends JMSNode {
    @NonNls
    public static final String DEFAULT_STEP_NAME = "webM";


    /**
     * Sets the inherited defaults to the WMBROKER connection and message type and turns off
     * automatic payload extraction.
     */
    @Override
    protected void preInitSetup() {
        defConnectionType = "WMBROKER";
        msgType = JMSNode.MessageType.WMBROKER;
        autoExtractPayLoad = false;
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.webmethods.broker.step.name");
    }

    @Override
    public String getConnectionType() {
        // Returns the same literal used for defConnectionType, so the two must be kept equal.
        return "WMBROKER";
    }

    @Override
    protected String getDefaultStepName() {
        return DEFAULT_STEP_NAME;
    }

}
