package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * An operation that is executed. It must be cloned and evaluated first (see
 * {@link com.obvelor.lisa.asset.AssetUtils#cloneAndEvaluateOperation}).
 *
 * @param <M> the type of the operation's result.
 */
public interface RuntimeOperation<M> extends Operation<M> {

    /**
     * Runs the operation.
     *
     * @return its result.
     */
    M execute(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * @return the scope in which the assets the operation opens are kept.
     */
    RuntimeScope getRuntimeScope();

    void setRuntimeScope(RuntimeScope scope);

    /**
     * @return true if the operation runs without reporting its messages to the test run.
     */
    boolean isQuiet();

    /**
     * @param quiet whether the operation runs without reporting its messages to the test run.
     */
    void setQuiet(boolean quiet);
}
