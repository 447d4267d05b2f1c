package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

public class WMExpandedTFExecBaselineBuilder extends AbstractExpandedBaselineBuilder
{
    @Override
    protected TestNode createStep(TestCase testCase,
                                  TransactionFrame frame,
                                  String postDataPath)
    {
        // Uses a generic frame execution step with the frame embedded; postDataPath is not used
        // here.
        final TestNode step = TransactionFrameSupport.createSteps(this, testCase, frame, false);

        WMSupport.ignoreNodes(frame, step, configuration);

        return step;
    }
}
