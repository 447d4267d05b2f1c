/*
 * Base for runtime operations that enforces the order clone, then evaluate, then execute. copyTo
 * marks a copy as cloned. evaluate runs the pre, spec, link and post phases over quarter slices of
 * the progress range and marks the operation evaluated. execute throws IllegalStateException
 * unless both flags are set, then delegates to doExecute. A thread-local depth counter tells
 * evaluate whether it is the outermost call, so only a top-level operation with scope NONE is
 * promoted to STEP before runtime scopes are adjusted.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractRuntimeOperation<M> extends AbstractSpecOperation<M> implements RuntimeOperation<M> {
    private static final Log logger = LogFactory.getLog(AbstractRuntimeOperation.class);

    /**
     * Shared template whose default field value is NONE; each instance clones its metadata in the
     * constructor so instances do not share a scope value.
     */
    private static final SpecPayload<RuntimeScope> SPEC_RUNTIME_SCOPE;
    protected final SpecPayload<RuntimeScope> runtimeScope;

    /**
     * Set only on copies made through copyTo, so an original operation can never pass the check in
     * execute.
     */
    private boolean hasBeenCloned = false;

    private boolean hasBeenEvaluated = false;

    private boolean quiet = false;

    /**
     * Counts the evaluate calls active on the current thread; an operation evaluated inside
     * another operation's evaluate sees a depth above zero.
     */
    private static final ThreadLocal<Integer> evaluationDepth;

    static {
        SPEC_RUNTIME_SCOPE = RuntimeScope.SPEC.cloneMetaData();
        SPEC_RUNTIME_SCOPE.setDefaultFieldValue(new FieldValueSpecImpl<RuntimeScope>(
                ModuleAsset.resources.get("asset.ui.AssetSelector.none"), ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.10"), RuntimeScope.NONE));

        evaluationDepth = new ThreadLocal<Integer>() {
            protected Integer initialValue() {
                // Zero means no evaluation is in progress on this thread.
                return 0;
            }
        };

    }

    protected AbstractRuntimeOperation() {
        this.runtimeScope = SPEC_RUNTIME_SCOPE.cloneMetaData();
    }

    protected abstract M doExecute(AssetContext context, @Nullable TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * Copies all values set in this operation into the specified <code>copy</code>
     * and marks the copy as cloned.
     *
     * @param copy the copy to copy values into
     */
    protected final AbstractRuntimeOperation<M> copyTo(AbstractRuntimeOperation<M> copy) {
        super.copyTo(copy);
        // hasBeenEvaluated is not copied, so every copy must be evaluated before it can be
        // executed.
        copy.hasBeenCloned = true;
        copy.quiet = quiet;
        return copy;
    }

    /**
     * @return true if the operation runs without reporting its messages to the test run (events and
     *         properties), e.g. as one of the operations of a multi-operation.
     */
    public boolean isQuiet() {
        return quiet;
    }

    /**
     * @param quiet whether the operation runs without reporting its messages to the test run.
     */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    public final void evaluate(AssetContext context, TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        int currentDepth = evaluationDepth.get();
        // The previous depth is restored in finally, so an exception in any phase does not leave
        // the counter raised for later evaluations on the thread.
        evaluationDepth.set(1 + currentDepth);
        try {
            this.doPreEvaluate(context, execContext, ProgressUtils.wrap(progressCallback, 0, 0.25));

            super.evaluate(context, execContext, ProgressUtils.wrap(progressCallback, 0.25, 0.50));

            this.doLinkEvaluate(context, execContext, ProgressUtils.wrap(progressCallback, 0.50, 0.75));

            if (progressCallback != null) {
                progressCallback.setStatus("Adjusting Runtime Scopes");
            }

            //Set runtime scope from none to step for first level operation
            if (currentDepth == 0 && this.getRuntimeScope() == RuntimeScope.NONE) {
                // For example, an outermost operation with scope NONE becomes STEP, while a nested
                // operation evaluated at depth 1 keeps NONE.
                this.setRuntimeScope(RuntimeScope.STEP);
            }

            // Runs after the promotion so the adjustment sees the final top-level scope.
            AssetUtils.adjustRuntimeScopes(context, this);

            this.doPostEvaluate(context, execContext, ProgressUtils.wrap(progressCallback, 0.75, 1));

            // Reached only when every phase finishes without an exception, so a failed evaluation
            // leaves the operation unexecutable.
            this.hasBeenEvaluated = true;
        } finally {
            evaluationDepth.set(currentDepth);
        }
    }

    protected boolean hasBeenCloned() {
        return this.hasBeenCloned;
    }

    protected boolean hasBeenEvaluated() {
        return this.hasBeenEvaluated;
    }

    protected void doPreEvaluate(AssetContext context, TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        //By Default do nothing
    }

    protected void doLinkEvaluate(AssetContext context, TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        //By default do nothing
    }

    protected void doPostEvaluate(AssetContext context, TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        //By default do nothing
    }

    @Override
    public RuntimeScope getRuntimeScope() {
        return this.runtimeScope.getValueInstance();
    }

    @Override
    public void setRuntimeScope(RuntimeScope scope) {
        this.runtimeScope.setValueInstance(scope);
    }

    @Override
    public final M execute(AssetContext context, @Nullable TestExec execContext, @Nullable ProgressCallback progressCallback) throws LisaException {
        // Throws on an uncloned original even if it was evaluated, and on a clone whose evaluate
        // never ran or failed.
        if (!this.hasBeenCloned) {
            throw new IllegalStateException("This operation must be cloned and evaluated before it can be executed");
        } else if (!this.hasBeenEvaluated) {
            throw new IllegalStateException("This operation must be cloned and evaluated before it can be executed");
        } else {
            return this.doExecute(context, execContext, progressCallback);
        }
    }
}
