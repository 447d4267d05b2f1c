/*
 * Declares the TIBCO EMS step as a general JNDI/JMS step with its own type name and default name.
 * The @Step annotation ties it by class name to TibcoEMSStepController and TibcoEMSStepEditor
 * under the TIBCO category.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.GeneralJndiJmsStep;

@Step(nameKey           = "com.obvelor.lisa.esb.tibco.TibcoEMSStep.name",
	  descriptionKey    = "com.obvelor.lisa.esb.tibco.TibcoEMSStep.description",
	  moduleKey         = "com.obvelor.lisa.esb.ModuleESB",
	  category          = "TIBCO",
	  controller        = "com.obvelor.lisa.esb.tibco.TibcoEMSStepController",
	  editor            = "com.obvelor.lisa.esb.tibco.TibcoEMSStepEditor",
	  iconSmall         = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
	  iconLarge         = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
)
/**
 * Step that handles interface with TIBCO EMS.
 */
public class TibcoEMSStep extends GeneralJndiJmsStep {

	@NonNls
	public static final String DEFAULT_STEP_NAME = "EMS";

	public String getTypeName() {
		// The type name is a localized resource, while the default step name "EMS" is fixed.
		return ModuleLegacy.resources.get("esb.tibco.ems.step.name");
	}
	
	protected String getDefaultStepName() {
		return DEFAULT_STEP_NAME;
	}
	
}
