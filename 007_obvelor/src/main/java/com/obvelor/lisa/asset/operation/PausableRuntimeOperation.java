package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * A runtime operation whose execution can stop half way (for example to let the test answer) and be
 * resumed later in the same run.
 *
 * @param <M> the type of the operation's result.
 */
public interface PausableRuntimeOperation<M> extends RuntimeOperation<M> {

    /**
     * @return true if the operation paused in the run and waits to be resumed.
     */
    boolean isPaused(AssetContext context, TestExec testExec);

    /**
     * Goes on with a paused execution.
     *
     * @return the result of the operation.
     */
    M resume(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException;
}
