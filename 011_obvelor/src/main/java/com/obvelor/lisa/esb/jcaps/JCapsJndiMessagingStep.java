/*
 * A JMS messaging step for JCAPS that connects through JNDI. All messaging behaviour comes from
 * GeneralJndiJmsStep; this class supplies only its display type name and its default step name.
 * The @Step annotation names its controller and editor classes by string and points at the shared
 * JMS icons.
 */
package com.obvelor.lisa.esb.jcaps;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;

/**
 * JCaps JNDI messaging step
 */
@Step(category = "JCAPS", controller = "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStepController", editor = "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStepEditor", iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg", iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms", descriptionKey = "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStep.description", moduleKey = "com.obvelor.lisa.esb.ModuleESB", nameKey = "com.obvelor.lisa.esb.jcaps.JCapsJndiMessagingStep.name")
public class JCapsJndiMessagingStep extends GeneralJndiJmsStep {

	/** The default name instance */
	@NonNls
	public static final String DEFAULT_STEP_NAME = "JCAPS";

	public String getTypeName() {
		// The name is read from the legacy resource bundle, so it follows the active locale.
		return ModuleLegacy.resources.get("esb.jcaps.msg.jndi.step.name");
	}

	/**
	 * @return the default step name
	 */
	protected String getDefaultStepName() {
		// This is the value of DEFAULT_STEP_NAME, "JCAPS".
		return DEFAULT_STEP_NAME;
	}
}
