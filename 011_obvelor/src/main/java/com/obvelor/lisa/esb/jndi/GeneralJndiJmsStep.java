/*
 * Defines the JNDI-based messaging step, a JMSNode whose display name is read from the legacy
 * resource bundle and whose connection type is fixed. The Step annotation ties it to its
 * controller, editor, category and icons by class name.
 */
package com.obvelor.lisa.esb.jndi;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;

/**
 * Messaging step that obtains its JMS connection through JNDI.
 * 
 */
@Step(nameKey = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep.name", descriptionKey = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", category = "msgingNodes", controller = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepController", editor = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepEditor", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg")
public class GeneralJndiJmsStep extends JMSNode {

	@Override
	public String getTypeName() {
		return ModuleLegacy.resources.get("esb.jndi.step.name");
	}

	public String getConnectionType() {
		// Constant, so every instance reports "JNDI" whatever its other settings are.
		return "JNDI";
	}

}
