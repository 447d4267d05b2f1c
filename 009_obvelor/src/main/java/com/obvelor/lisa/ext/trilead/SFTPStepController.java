package com.obvelor.lisa.ext.trilead;

import com.obvelor.lisa.StepDelegateController;

/** Controller of the SFTP/SCP/FTP step: the editor finds the step under SFTPStep.KEY. */
public class SFTPStepController extends StepDelegateController<SFTPStep> {

	protected SFTPStep createImpl() {
		return new SFTPStep();
	}

	public Object getAttribute(String key) {
		return SFTPStep.KEY.equals(key) ? getStep() : super.getAttribute(key);
	}
}
