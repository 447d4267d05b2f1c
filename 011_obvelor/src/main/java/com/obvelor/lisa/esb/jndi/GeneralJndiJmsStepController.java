/*
 * Controller for the JNDI messaging step; its only addition to the generic JMS controller is
 * createImpl, which supplies a new default step.
 */
package com.obvelor.lisa.esb.jndi;

import com.obvelor.lisa.annotations.NonNls;

/**
 * The GUI controller.
 * 
 */
public class GeneralJndiJmsStepController extends AbstractGeneralJndiJmsStepController<GeneralJndiJmsStep> {
    @NonNls
    public static final String CLASS  = "com.obvelor.lisa.esb.jndi.GeneralJndiJmsStepController";


	@Override
	protected GeneralJndiJmsStep createImpl() {
		return new GeneralJndiJmsStep();
	}
}
