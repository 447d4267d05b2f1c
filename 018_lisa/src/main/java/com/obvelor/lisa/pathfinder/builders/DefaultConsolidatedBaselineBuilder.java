/*
 * Builds consolidated baseline steps for any frame format by handing step creation and the backing
 * data file to TransactionFrameSupport. BuilderRegistry registers it as the wildcard consolidated
 * builder.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.io.IOException;

/**
 * A consolidated asset builder that works for "any" protocol/transaction frame
 * format.
 *
 */
public class DefaultConsolidatedBaselineBuilder<T extends BaselineBuildSession>
	extends AbstractConsolidatedBaselineBuilder<T> {

	/**
	 * The true flag is what sets this apart from DefaultExpandedBaselineBuilder, which makes the
	 * same call with false.
	 */
	@Override
	protected TestNode createSteps(TestCase testCase, TransactionFrame frame) {
		return TransactionFrameSupport.createSteps(this, testCase, frame, true);
	}

	@Override
	protected LargeDataTableFile createBackingDataFile() throws IOException {
		return TransactionFrameSupport.createBackingDataFile(this);
	}
}
