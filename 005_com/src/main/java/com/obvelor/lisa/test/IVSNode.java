package com.obvelor.lisa.test;

/**
 * A step of a virtual service model. The service asks its steps whether the model can run.
 */
public interface IVSNode {

	/**
	 * @return why the virtual service cannot run because of this step, or null when it can
	 */
	String getNotRunnableReason();

	/** @return whether the step can run in a virtual service environment */
	boolean canDeployToVSE();
}
