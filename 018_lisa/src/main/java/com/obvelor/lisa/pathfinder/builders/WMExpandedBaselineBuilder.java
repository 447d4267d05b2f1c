package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestNode;

public class WMExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder<BaselineBuildSession>
{
    @Override
    protected boolean isRelevant(TransactionFrame frame)
    {
        // The frame must pass the base checks and match the selected frame for WM.
        return super.isRelevant(frame) && WMSupport.isRelevant(session.getSelectedFrame(), frame);
    }
    
    @Override
    protected TestNode createStep(TestCase testCase, TransactionFrame frame, String postDataPath)
    {
        final TestNode step = WMSupport.createSteps(testCase, frame, false);
    
        // An expanded step embeds the recorded response directly; consolidated is false.
        addResponseAssertion(step, frame.getResponse(), frame.getResponse(), false);

        WMSupport.ignoreNodes(frame, step, configuration);

        return step;
    }
}
