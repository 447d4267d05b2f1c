package com.obvelor.lisa.test;

/**
 * Told by the engine each time a test case loops back to its first step (one transaction done),
 * and once more when it ends, so that the transactions can be counted and paced as the licence
 * requires.
 */
public interface TransactionLicensingManager {

	/**
	 * @param exec the execution that loops or ends
	 * @param ending true when the test ends instead of looping
	 */
	void onTestLooping(TestExec exec, boolean ending);
}
