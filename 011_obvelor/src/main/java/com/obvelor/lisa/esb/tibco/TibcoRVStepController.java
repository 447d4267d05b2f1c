/*
 * Controller for the TIBCO RV step that reuses the JMS node controller, returning the JMS tree
 * icons and creating new steps as TibcoRVStep. CLASS and NAME are plain string constants.
 */
package com.obvelor.lisa.esb.tibco;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class TibcoRVStepController extends AbstractJMSNodeController<TibcoRVStep> {

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.esb.tibco.TibcoRVStepController";

	@NonNls
	public static final String NAME = "TibcoRVStepEditor";
	
	public Icon getSmallIcon() {
		return ModuleLegacy.resources.getIcon("icon.tctree.jms");
	}
	
    public Icon getLargeIcon() {
    	return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
	}

	protected TibcoRVStep createImpl() {
		return new TibcoRVStep();
	}
	
}
