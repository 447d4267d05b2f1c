/*
 * Controller for IBMMQStep that supplies the step's small and large tree icons from the legacy
 * module resources and builds new step instances through createImpl.
 */
package com.obvelor.lisa.esb.ibm;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.jms.AbstractJMSNodeController;

import javax.swing.Icon;

public class IBMMQStepController extends AbstractJMSNodeController<IBMMQStep> {

  @NonNls public static final String CLASS = "com.obvelor.lisa.esb.ibm.IBMMQStepController";

  @NonNls public static final String NAME = "IBMMQStepEditor";

	public Icon getSmallIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.jms");
	}

	public Icon getLargeIcon()
	{
		return ModuleLegacy.resources.getIcon("icon.tctree.jms.lg");
	}

	/**
	 * Each call returns a new, separate IBMMQStep instance.
	 */
	protected IBMMQStep createImpl() {
		return new IBMMQStep();
	}

}
