/*
 * Expanded baseline builder registered for EJB frames of the TF_EXEC_STEP kind. Each step comes
 * from EjbTransactionFrameSupport, called with the false flag and the EJB session.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

public class EjbDefaultExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder<EjbBaselineBuildSession> {

	@Override
	protected TestNode createStep(TestCase testCase, TransactionFrame frame, String name) throws LisaException {
		return EjbTransactionFrameSupport.createTransactionFrameStep(this, testCase, frame, false, session);
	}
}
