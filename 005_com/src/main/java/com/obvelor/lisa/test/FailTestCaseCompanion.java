package com.obvelor.lisa.test;

/**
 * Fails the test case when a step reports an error: the test goes on with the "fail" step
 * instead of the step the error chose.
 */
public class FailTestCaseCompanion extends CompanionBase {

	private static final long serialVersionUID = 1L;

	private static final int[] FILTER = TestEvent.makeFilterGetOnly(new int[] { TestEvent.EVENT_ERROR });

	@Override
	public String getTypeName() {
		return getClass().getSimpleName();
	}

	@Override
	public void testStarting(final TestExec ts) {
		ts.getTestEventMgr().addListener(e -> {
			if (!ts.isTestEnding()) {
				ts.setNextNode(TestCase.FAIL_NODE);
			}
		}, FILTER);
	}
}
