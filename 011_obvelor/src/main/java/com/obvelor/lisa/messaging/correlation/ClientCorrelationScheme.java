/*
 * Declares the hooks a correlation scheme gets for a paired send operation p2 and receive
 * operation p3, each with an optional progress callback; postConfigureReceiveOperation gets the
 * receive operation and the sent message instead.
 */
package com.obvelor.lisa.messaging.correlation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

public interface ClientCorrelationScheme<P> extends Operation<P> {
    void preEvaluateOperations(final AssetContext p0, final TestExec p1, final RuntimeOperation<P> p2, final RuntimeOperation<P> p3, @Nullable final ProgressCallback p4) throws LisaException;
    
    void linkEvaluateOperations(final AssetContext p0, final TestExec p1, final RuntimeOperation<P> p2, final RuntimeOperation<P> p3, @Nullable final ProgressCallback p4) throws LisaException;
    
    boolean postEvaluateOperations(final AssetContext p0, final TestExec p1, final RuntimeOperation<P> p2, final RuntimeOperation<P> p3, @Nullable final ProgressCallback p4) throws LisaException;
    
    /**
     * TestExec p1 may be null, and the implementation in this package then returns without doing
     * anything.
     */
    void postConfigureReceiveOperation(final AssetContext p0, @Nullable final TestExec p1, final RuntimeOperation<P> p2, final Payload<? extends P> p3, @Nullable final ProgressCallback p4) throws LisaException;
}
