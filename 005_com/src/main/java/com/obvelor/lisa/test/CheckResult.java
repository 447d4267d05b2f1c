package com.obvelor.lisa.test;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Base class of the standard assertions; see {@link Assertion} for the run and XML contract.
 */
public abstract class CheckResult extends Assertion {

	public CheckResult() {
		super();
	}

	/**
	 * Loads the {@code <CheckResult>} elements that are direct children of the parent (a step or
	 * the test case).
	 */
	public static List<Assertion> loadResults(TestCase test, Element parent) throws TestDefException {
		return Assertion.loadResults(test, parent);
	}
}
