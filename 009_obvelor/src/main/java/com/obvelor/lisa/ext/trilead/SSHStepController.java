package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.StepDelegateController;

/** Controller of the SSH step: the editor finds the step under SSHStep.KEY. */
public class SSHStepController extends StepDelegateController<SSHStep> {

	protected SSHStep createImpl() {
		return new SSHStep();
	}

	public Object getAttribute(String key) {
		return SSHStep.KEY.equals(key) ? getStep() : super.getAttribute(key);
	}
}
