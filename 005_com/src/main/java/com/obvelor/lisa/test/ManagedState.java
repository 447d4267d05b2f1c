package com.obvelor.lisa.test;

/**
 * A state value that holds resources (listeners, threads, connections). When the test ends,
 * {@link TestExec} finds every ManagedState in its state and destroys it.
 */
public abstract class ManagedState {

	/**
	 * Releases what this state value holds. Subclasses that hold something override this.
	 */
	public void destroy(TestExec ts) {
		// nothing held by the base
	}

	/**
	 * @return the name used when the clean-up is logged
	 */
	public String getName() {
		return getClass().getName();
	}
}
