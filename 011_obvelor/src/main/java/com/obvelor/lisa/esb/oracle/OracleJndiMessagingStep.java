/*
 * Defines the Oracle JNDI messaging step, which inherits all of its JMS behaviour from
 * GeneralJndiJmsStep. Its @Step annotation names the controller, the editor, the icons and the
 * "Oracle" category, and its own code only supplies a display name.
 */
package com.obvelor.lisa.esb.oracle;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;

@Step(nameKey="com.obvelor.lisa.esb.oracle.OracleJndiMessagingStep.name",
        descriptionKey="com.obvelor.lisa.esb.oracle.OracleJndiMessagingStep.description",
        moduleKey="com.obvelor.lisa.esb.ModuleESB",
        category="Oracle",
        controller="com.obvelor.lisa.esb.oracle.OracleJndiMessagingStepController",
        editor="com.obvelor.lisa.esb.oracle.OracleJndiMessagingStepEditor",
        iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
        iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class OracleJndiMessagingStep extends GeneralJndiJmsStep {

    /**
     * The type name comes from a resource key, so it follows the loaded resource bundle.
     */
    public String getTypeName() {
        return ModuleLegacy.resources.get("esb.oracle.msg.jndi.step.name");
    }
}
