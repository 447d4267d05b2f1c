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
}
