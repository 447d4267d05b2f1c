/*
 * Defines the TIBCO RV step as a JMSNode whose connection type is fixed to "TIBRV", reusing the
 * JMS step for everything else.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.JMSNode;

@Step(nameKey           = "com.obvelor.lisa.esb.tibco.TibcoRVStep.name",
	  descriptionKey    = "com.obvelor.lisa.esb.tibco.TibcoRVStep.description",
	  moduleKey         = "com.obvelor.lisa.esb.ModuleESB",
	  category          = "TIBCO",
	  controller        = "com.obvelor.lisa.esb.tibco.TibcoRVStepController",
	  editor            = "com.obvelor.lisa.esb.tibco.TibcoRVStepEditor",
	  iconSmall         = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms",
	  iconLarge         = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jms.lg"
)
/**
 * Step that handles interface with Tibco RV, uses the same as JMS Step.
 */
public class TibcoRVStep extends JMSNode {

	@NonNls
	public  static final String DEFAULT_STEP_NAME = "RV";

	protected void preInitSetup() {
		// Runs before initialization so that the default connection type is TIBRV and payloads are
		// not extracted automatically.
		this.defConnectionType = "TIBRV";
		this.autoExtractPayLoad = false;
	}
	
	public String getTypeName() {
		return ModuleLegacy.resources.get("esb.tibco.rv.step.name");
	}

	public String getConnectionType() {
		// Returns the constant regardless of defConnectionType, so the type can't be changed per
		// step.
		return "TIBRV";
	}
	
	protected String getDefaultStepName() {
		return DEFAULT_STEP_NAME;
	}
	
}
