package com.obvelor.lisa.editor.replay;

import com.obvelor.lisa.test.TestExec;

/**
 * Replays the test case being edited up to a step, so that the step can be edited against the
 * responses of the steps before it.
 */
public abstract class ReplayEngine {

	/** Runs the replay. */
	public abstract void replay();

	/** @return whether the replay was cancelled or could not run */
	public abstract boolean isCanceled();

	/** @return the execution the replay ran in */
	public abstract TestExec getTestExec();

	/** @return the step the replay runs up to */
	public abstract String getReplayToNodeName();
}
