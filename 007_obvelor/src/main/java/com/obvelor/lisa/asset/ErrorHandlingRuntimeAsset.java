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
     * @return true if the asset recovers from the error in the background
     *         ({@link #handleError(AssetContext, ProgressCallback, Object, LisaException, Asset, boolean)});
     *         by default the asset does not, and the runtime deals with the error.
     */
    default boolean canHandleError(C instance, LisaException error, Asset<?> source, boolean sourceIsParent) {
        return false;
    }

    /**
     * @return how the background recovery is retried, or null for one try.
     */
    default RetryPolicy getRetryPolicy() {
        return null;
    }

    /**
     * Recovers the instance from the error in the background; an exception tells that the recovery
     * failed.
     */
    default void handleError(AssetContext context, @Nullable ProgressCallback progress, C instance, LisaException error, Asset<?> source,
            boolean sourceIsParent) throws LisaException {
        if (handleError(context, instance, source, source, sourceIsParent, error, progress)) {
            throw error;
        }
    }
}
