package com.obvelor.lisa.test;

/**
 * The kinds of link from one step to another.
 */
public enum StepConnectionType {
	/** the step's default next step */
	NEXT,
	/** a branch a step can take on its own */
	ALTERNATE,
	/** the step to go to when the step fails */
	ON_ERROR,
	/** the step an assertion branches to */
	ASSERTION,
	/** a link that is tracked but not drawn */
	INVISIBLE
}
