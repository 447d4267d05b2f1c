/*
 * Builds HTTP tests from combined sub-test sessions with no attachment columns. It keeps a frame
 * only when the inherited check passes, its HTTP status has three characters and, if a frame is
 * selected, its HTTP method matches that frame's.
 */
package com.obvelor.lisa.pathfinder.builders;

import com.obvelor.lisa.remote.client.utils.TransactionFrameUtils;
import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestNode;

/**
 * A builder for creating a tests composed of combined sub-test sessions for HTTP traffic.
 *
 * @see HttpRequest
 */
public class HttpExpandedBaselineBuilder extends AbstractExpandedBaselineBuilder<BaselineBuildSession>
{
    
    /**
     * A frame with a null HTTP method is rejected whenever a frame is selected.
     */
    protected boolean isRelevant(TransactionFrame frame) {
        boolean isRelevant = super.isRelevant(frame) && TransactionFrameUtils.getHttpStatus(frame).length() == 3;
        if (isRelevant && session.getSelectedFrame() != null) {
            String targetMethod = TransactionFrameUtils.getHttpMethod(frame);
            String sourceMethod = TransactionFrameUtils.getHttpMethod(session.getSelectedFrame());
            if (targetMethod == null || !targetMethod.equals(sourceMethod))
                isRelevant = false;
        }
        
        return isRelevant;
    }

    /**
     * Implementation of the <code>createStep()</code> method.
     */
    protected TestNode createStep(TestCase testCase, TransactionFrame frame, String name) throws TestDefException
    {
        // Passes false and 0 attachments, unlike the consolidated builder, which passes true and
        // its scanned count.
        return HttpSupport.createSteps(this, testCase, frame, false, 0);
    }
}
