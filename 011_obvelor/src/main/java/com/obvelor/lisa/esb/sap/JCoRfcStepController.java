/*
 * Connects JCoRfcStep to the step framework: it gives the editor name and help text from ModuleESB
 * resources and builds the step instance.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;

/**
 * Step controller for executing an SAP RFC
 */
public class JCoRfcStepController extends StepDelegateController<JCoRfcStep> {
	@NonNls static final public String copyrightNotice = "Copyright 2013 Example Vendor.  All rights reserved";
	@NonNls static final public String CLASS = "com.obvelor.lisa.esb.sap.JCoRfcStepController";
	
	public String getEditorName() {
		return ModuleESB.resources.get("sap.jco.rfc");
	}
	
	public String getHelpString() {
		return ModuleESB.resources.get("sap.jco.rfc.descr");
	}

	@Override
	protected JCoRfcStep createImpl() {
		// The step is created by class name through createSapStep and cast to JCoRfcStep.
		return (JCoRfcStep) JCoStepBase.createSapStep (JCoRfcStep.class.getName());
	}
}
