/*
 * Runs a subclass's single attempt, doExecute2, inside a retry loop driven by the RetryPolicy
 * found for the test exec. With no policy, the attempt runs once and any exception propagates.
 * Otherwise a deep clone of the policy decides after each failure: a negative delay rethrows, zero
 * retries at once, and a positive delay sleeps first. Each wait is reported through test exec
 * events and progress status. A first failure is retried only when it is a TransientLisaException;
 * after that, every LisaException goes to the policy. If the test is stopping or ending, the loop
 * gives up and returns null instead of throwing.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.retry.RetryPolicy;
import com.obvelor.lisa.asset.retry.RetryUtils;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TransientLisaException;

import javax.annotation.Nullable;
import com.obvelor.lisa.test.TestEvent;

/**
 * An abstract operation that follows the configured retry policy (if any) when a transient error is encountered.
 *
 * @param <M>
 *         The response type returned from this operation.
 */
public abstract class AbstractRetryableRuntimeOperation<M> extends AbstractRuntimeOperation<M> {
    /**
     * Called once per attempt, so it runs again after every failure that the policy chooses to
     * retry.
     */
    protected abstract M doExecute2(AssetContext context, @Nullable TestExec testExec,
            @Nullable ProgressCallback progress) throws LisaException;

    protected final M doExecute(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progress)
            throws LisaException {
        RetryPolicy retryPolicy = RetryUtils.getRetryPolicy(testExec);
        if (retryPolicy == null) {
            return doExecute2(context, testExec, progress);
        }
        // Cloned so that this call's success and getRetryDelay calls act on a private copy rather
        // than on the instance returned by RetryUtils.
        retryPolicy = (RetryPolicy) retryPolicy.deepClone();
        // Taken once, before the first attempt, and passed unchanged to every getRetryDelay call.
        long startTime = System.currentTimeMillis();

        // Counts failed attempts so far, so it is 0 during the first attempt. For example, success
        // on the third attempt leaves count at 2 and reports the message that includes 2.
        int count = 0;
        while (true) {
            try {
                M result = doExecute2(context, testExec, progress);
                if (progress != null) {
                    // A status is set only when at least one retry happened. A count of 1 uses a
                    // message without a number; higher counts pass the count to the message.
                    if (count == 1) {
                        progress.setStatus(ModuleAsset.resources
                                .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.0"));
                    } else if (count > 1) {
                        progress.setStatus(ModuleAsset.resources
                                .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.1", count));
                    }
                }
                retryPolicy.success(context);
                return result;
            } catch (LisaException e) {
                // Example: a plain LisaException on the first attempt (count 0) is rethrown at
                // once. The same exception after one transient failure (count 1) is handed to the
                // policy instead.
                if (count != 0 || e instanceof TransientLisaException) {
                    long delay = retryPolicy.getRetryDelay(context, count, startTime, e);
                    // A negative delay means the policy stops retrying, and the original exception
                    // propagates.
                    if (delay < 0) {
                        throw e;
                    }
                    if (delay == 0) {
                        if (testExec != null) {
                            if (testExec.isStopSoon() || testExec.isTestEnding()) {
                                // The caller receives null rather than an exception when the test
                                // is stopping or ending.
                                return null;
                            }
                            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.4"),
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.2"));
                        }
                        if (progress != null) {
                            progress.setStatus(ModuleAsset.resources
                                    .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.2"));
                        }
                    } else {
                        if (testExec != null) {
                            if (testExec.isStopSoon() || testExec.isTestEnding()) {
                                return null;
                            }
                            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.4"),
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.3", delay));
                        }
                        if (progress != null) {
                            progress.setStatus(ModuleAsset.resources
                                    .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.3", delay));
                        }

                        try {
                            // Thread.sleep takes milliseconds. An interrupt becomes an
                            // InterruptedLisaException whose cause is the failed attempt's
                            // exception.
                            Thread.sleep(delay);
                        } catch (InterruptedException e1) {
                            throw new InterruptedLisaException(ModuleAsset.resources
                                    .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.5"), e);
                        }
                        if (progress != null) {
                            progress.setStatus(ModuleAsset.resources
                                    .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.6"));
                        }
                        if (testExec != null) {
                            // Checked again after the sleep, because the test may have started
                            // stopping during the wait.
                            if (testExec.isStopSoon() || testExec.isTestEnding()) {
                                return null;
                            }
                            testExec.raiseEvent(TestEvent.EVENT_NODEMSG,
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.4"),
                                                ModuleAsset.resources
                                                        .get("autogen.asset.operation.AbstractRetryableRuntimeOperation.str.6"));
                        }
                    }
                    // Runs only after the first failure, because count is 0 only once; from then
                    // on progress is reported as indeterminate.
                    if (count == 0 && progress != null) {
                        progress = ProgressUtils.wrapIndeterminate(progress);
                    }
                    count++;
                } else {
                    throw e;
                }
            }
        }
    }
}
