/*
 * Tells the step framework how to present the Integration Server invoker step. It gives the editor
 * name and help text from ModuleESB resources, takes its icons from ModuleLegacy, and creates new
 * step instances.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;

import javax.swing.Icon;

public class ISServiceInvokerStepController extends StepDelegateController<ISServiceInvokerStep> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.webmethods.ISServiceInvokerStepController";

    public String getEditorName() {
        return ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepController.str.0");
    }

    public String getHelpString() {
        return ModuleESB.resources.get("autogen.esb.webmethods.ISServiceInvokerStepController.str.1");
    }

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }

    @Override
    protected ISServiceInvokerStep createImpl() {
        // Each call returns a new step with the field defaults of ISServiceInvokerStep, such as
        // version "2" and IDATA input and response types.
        return new ISServiceInvokerStep();
    }
}
