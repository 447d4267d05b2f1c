package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

/**
 * An expanded asset builder that works for "any" protocol/transaction frame
 * format.
 *
 */
public class DefaultExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder {

	@Override
	protected TestNode createStep(TestCase testCase, TransactionFrame frame, String name) {
		// The name argument is not used; false selects the expanded form of step creation.
		return TransactionFrameSupport.createSteps(this, testCase, frame, false);
	}

}
