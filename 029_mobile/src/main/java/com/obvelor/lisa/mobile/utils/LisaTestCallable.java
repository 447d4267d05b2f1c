package com.obvelor.lisa.mobile.utils;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;

import java.util.concurrent.Callable;

/**
 * Carries the creating thread's test exec into the thread that runs call, so work run on an
 * executor sees the same context.
 */
public abstract class LisaTestCallable<T> implements Callable<T> {

	private final TestExec testExec;

	public LisaTestCallable() {
		// Captured at construction, on the submitting thread; it may be null when no test exec is
		// current.
		this.testExec = TestExecHelper.getCurrentThreadContextTestExec(false);
	}

	/**
	 * Runs doCall with the test exec that was current when this callable was created.
	 *
	 * @return the result of doCall.
	 */
	@Override
	public final T call() throws Exception {
		try {
			// Push and pop happen only when a test exec exists, keeping the stack balanced even
			// when doCall throws.
			if (testExec != null) {
				TestExecHelper.pushCurrentThreadContextTestExec(testExec);
			}
			return doCall();
		} finally {
			if (testExec != null) {
				TestExecHelper.popCurrentThreadContextTestExec();
			}
		}
	}

	protected abstract T doCall() throws Exception;

}
