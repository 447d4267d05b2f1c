package com.obvelor.lisa.test;

/**
 * A companion that is not part of a test case but runs for every test the server executes.
 * Its start and end are reported like those of a companion, marked as a hook.
 */
public abstract class Hook extends CompanionBase {

	private static final long serialVersionUID = 1L;

	/** whether a companion event comes from a hook or from a companion of the test case */
	public enum HOOK_TYPE {
		HOOK,
		COMPANION
	}

	/** Runs as a test starts. */
	public abstract void startupHook(TestExec ts) throws TestRunException;

	/** Runs as a test ends. */
	public abstract void endHook(TestExec ts);

	public String getTypeName() {
		return getClass().getSimpleName();
	}

	public void testStarting(TestExec ts) throws TestRunException {
		startupHook(ts);
	}

	public void testEnded(TestExec ts) throws TestRunException {
		endHook(ts);
	}
}
