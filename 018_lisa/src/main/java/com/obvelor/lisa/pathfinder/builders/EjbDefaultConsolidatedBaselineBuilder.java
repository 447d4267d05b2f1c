/*
 * Consolidated baseline builder for EJB frames that requires an EjbBaselineBuildSession, and hands
 * step creation and the backing data file to EjbTransactionFrameSupport.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LargeDataTableFile;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

import java.io.IOException;

public class EjbDefaultConsolidatedBaselineBuilder extends AbstractConsolidatedBaselineBuilder<EjbBaselineBuildSession> {

	@Override
	protected TestNode createSteps(TestCase testCase, TransactionFrame frame) {
		// Passes true together with the EJB session, while the expanded EJB builder makes the same
		// call with false.
		return EjbTransactionFrameSupport.createTransactionFrameStep(this, testCase, frame, true, session);
	}

	@Override
	protected LargeDataTableFile createBackingDataFile() throws IOException {
		return EjbTransactionFrameSupport.createBackingDataFile(this);
	}

}
