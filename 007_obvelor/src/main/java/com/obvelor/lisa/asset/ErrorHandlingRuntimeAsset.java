package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.retry.RetryPolicy;
import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * A runtime asset that deals with errors of its open instances, or of the instances it uses,
 * itself.
 *
 * @param <C> the type of the live instances.
 */
public interface ErrorHandlingRuntimeAsset<C> extends RuntimeAsset<C> {

    /**
     * Hands an error to the asset.
     *
     * @param immediateSource the asset whose instance reported the error.
     * @param originalSource the asset whose instance failed first.
     * @param sourceIsParent true if the error came from an instance that uses this one.
     * @return true if the runtime is to deal with the error as usual, false if the asset dealt with
     *         it.
     */
    boolean handleError(AssetContext context, C instance, Asset<?> immediateSource, Asset<?> originalSource, boolean sourceIsParent,
            LisaException error, @Nullable ProgressCallback progress);

    /**
     * @return true if the runtime hands the error to the asset
     *         ({@link #handleError(AssetContext, ProgressCallback, Object, LisaException, Asset, boolean)});
     *         by default every error is handed to it first.
     */
    default boolean canHandleError(C instance, LisaException error, Asset<?> source, boolean sourceIsParent) {
        return true;
    }

    /**
     * @return how the background recovery is retried, or null for one try.
     */
    default RetryPolicy getRetryPolicy() {
        return null;
    }

    /**
     * Recovers the instance from the error (run by the runtime in the background); an exception
     * tells that the recovery failed, and the runtime then deals with the error as usual. By default
     * the error is handed to {@link #handleError(AssetContext, Object, Asset, Asset, boolean, LisaException, ProgressCallback)},
     * which tells whether the runtime is to deal with it.
     */
    default void handleError(AssetContext context, @Nullable ProgressCallback progress, C instance, LisaException error, Asset<?> source,
            boolean sourceIsParent) throws LisaException {
        if (handleError(context, instance, source, source, sourceIsParent, error, progress)) {
            throw error;
        }
    }
}
