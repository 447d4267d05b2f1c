package com.obvelor.lisa.test;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Keeps, per thread, the stack of the model executions that run on it, so code without a
 * TestExec at hand (serializers, scripts) can find the current one. Every push must be paired
 * with a pop.
 */
public final class TestExecHelper {

	private static final ThreadLocal<Deque<TestExec>> STACK = new ThreadLocal<Deque<TestExec>>() {
		@Override
		protected Deque<TestExec> initialValue() {
			return new ArrayDeque<TestExec>();
		}
	};

	/** the execution pushed last on any thread; used by single user (GUI) callers */
	private static volatile TestExec lastPushed;

	private TestExecHelper() {
	}

	public static void pushCurrentThreadContextTestExec(TestExec ts) {
		if (ts == null)
			return;
		STACK.get().push(ts);
		lastPushed = ts;
	}

	public static TestExec popCurrentThreadContextTestExec() {
		Deque<TestExec> d = STACK.get();
		return d.isEmpty() ? null : d.pop();
	}

	public static TestExec getCurrentThreadContextTestExec() {
		return STACK.get().peek();
	}

	/**
	 * @param useLastSeenIfNone when no execution runs on this thread, return the one pushed last
	 *            on any thread (as in the workstation, where a single test runs at a time)
	 */
	public static TestExec getCurrentThreadContextTestExec(boolean useLastSeenIfNone) {
		TestExec ts = STACK.get().peek();
		if (ts == null && useLastSeenIfNone)
			ts = lastPushed;
		return ts;
	}
}
