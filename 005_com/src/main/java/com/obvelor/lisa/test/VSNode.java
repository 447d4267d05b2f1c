package com.obvelor.lisa.test;

/**
 * Base of the steps of virtual service models: they run in a virtual service environment, are
 * runnable unless they say otherwise, and may describe the resource the service stands in for.
 */
public abstract class VSNode extends TestNode implements IVSNode {

	@Override
	public boolean canDeployToVSE() {
		return true;
	}

	/** @return null: the step does not keep the service from running */
	public String getNotRunnableReason() {
		return null;
	}

	/**
	 * @param test the test case (model) the step is in
	 * @return a description of the resource this step stands in for, or null when it has none
	 */
	public String getVSResourceName(TestCase test) throws LisaException {
		return null;
	}

	/**
	 * Gives the model the name of the resource the service stands in for; the virtual service
	 * reads it from there.
	 *
	 * @param testExec the running test, or null before it runs
	 */
	protected void setVSResourceName(String name, TestExec testExec) {
		TestCase tc = testExec != null ? testExec.getTestCase() : getTest();
		if (tc != null) {
			tc.setVSResourceName(name);
		}
	}

	protected void traceVSResourceName(String name) {
		if (cat.isDebugEnabled()) {
			cat.debug(getName() + ": " + name);
		}
	}
}
