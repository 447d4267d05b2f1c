/*
 * Controller that creates webMethods Broker steps for the JMS node framework and supplies the same
 * JMS tree icons named in the step's @Step annotation.
 */
package com.obvelor.lisa.esb.webmethods;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.ModuleESB;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class WebmethodsBrokerStepController extends AbstractJMSNodeController<WebmethodsBrokerStep> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.esb.webmethods.WebmethodsBrokerStepController";

    /**
     * Resolved once when the class loads.
     */
    public static final String NAME = ModuleESB.resources.get("autogen.esb.webmethods.WebmethodsBrokerStepController.str.0");


    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms");
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
    }


    /**
     * Each call returns a new step, whose defaults come from its preInitSetup.
     */
    protected WebmethodsBrokerStep createImpl() {
        return new WebmethodsBrokerStep();
    }


}
