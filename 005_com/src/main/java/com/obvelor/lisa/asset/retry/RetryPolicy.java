/*
 * Operation contract for retry decisions. getRetryDelay gives the wait before the next retry, and
 * the shown implementations return -1 to stop retrying.
 */
package com.obvelor.lisa.asset.retry;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.test.LisaException;

public interface RetryPolicy extends Operation<Object> {
   long getRetryDelay(AssetContext context, int retryCount, long retryStartTime, LisaException error);

   void success(AssetContext context);
}
