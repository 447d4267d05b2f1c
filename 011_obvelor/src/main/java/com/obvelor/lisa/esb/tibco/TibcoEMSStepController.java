/*
 * Controller for the TIBCO EMS step that supplies the JMS tree icons and creates each new step
 * instance as a TibcoEMSStep, inheriting everything else.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.esb.jndi.AbstractGeneralJndiJmsStepController;

import javax.swing.Icon;

public class TibcoEMSStepController extends AbstractGeneralJndiJmsStepController<TibcoEMSStep>{

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoEMSStepController";

	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.jms");
	}
	
    public Icon getLargeIcon() {
    	return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
	}

	protected TibcoEMSStep createImpl() {
		return new TibcoEMSStep();
	}
	
}
