/*
 * Controller for the IDoc sender step; CLASS is the name that the step's @Step annotation points
 * to. It supplies the editor name and help text from ModuleESB resources.
 */
package com.obvelor.lisa.esb.sap;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.esb.ModuleESB;

/**
 * A controller for the IDoc sender step
 */
public class JCoIDocSenderStepController extends StepDelegateController<JCoIDocSenderStep> {
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    @NonNls 
    public static final String CLASS = "com.obvelor.lisa.esb.sap.JCoIDocSenderStepController";

    /**
     * Resources driven listbox entry
     */
    public String getEditorName() {
        return ModuleESB.resources.get("sap.jco.idoc.sender");
    }

    /**
     * Resources driven html
     */
    public String getHelpString() {
        return ModuleESB.resources.get("sap.jco.idoc.sender.descr");
    }

	@Override
	protected JCoIDocSenderStep createImpl() {
		// The step is created by class name through JCoStepBase.createSapStep, and the cast relies
		// on that call returning a JCoIDocSenderStep.
		return (JCoIDocSenderStep) JCoStepBase.createSapStep(JCoIDocSenderStep.class.getName());
	}
}
