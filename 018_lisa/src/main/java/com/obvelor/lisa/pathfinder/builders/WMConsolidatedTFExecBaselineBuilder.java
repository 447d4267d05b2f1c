package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

public class WMConsolidatedTFExecBaselineBuilder extends DefaultConsolidatedBaselineBuilder
{
    @Override
    protected TestNode createSteps(TestCase testCase, TransactionFrame frame)
    {
        // Uses the generic transaction frame execution step in consolidated form, then applies the
        // WM specific ignore rules.
        final TestNode step = TransactionFrameSupport.createSteps(this, testCase, frame, true);

        WMSupport.ignoreNodes(frame, step, configuration);

        return step;
    }
}
