/*
 * Runs a configured operation as a test step. On each execute it either resumes a paused operation
 * kept in test state, or deep-clones the spec's operation value, lets subclasses pre-evaluate it,
 * then evaluates and executes it. Progress is split 0–10% for pre-evaluation, 10–30% for
 * evaluation and 30–100% for execution, and the response goes to handleResponse. The running
 * thread is kept in test state so destroy can interrupt it. A paused pausable operation is stored
 * under a per-node key and its step context is paused rather than closed. The step XML holds an
 * onExNode error target plus whatever the operation reads and writes itself.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

public abstract class AbstractOperationStep<O extends RuntimeOperation<?>> extends TestNode implements StepWithErrorHandler {
    @NonNls
    private static final String ONEXCEPTION_NODE = "onExNode";
    @NonNls
    private static final String PROP_EXECUTINGTHREAD = "lisa.hidden.executingThread";
    @NonNls
    private static final String PROP_PAUSEDOPERATION_PREFIX = "lisa.hidden.";
    @NonNls
    private static final String PROP_PAUSEDOPERATION_SUFFIX = ".pausedInfo";
    /**
     * Passed to raiseNodeFailedEvent when execution fails, and replaced by the onExNode text in
     * initialize when that child is present.
     */
    private String onError = "abort";

    public AbstractOperationStep() {
    }

    /**
     * Supplies the spec whose value is the operation template; execute deep-clones that value
     * rather than running it, so the template is never evaluated or executed itself.
     */
    public abstract SpecOperation<?, O> getOperation();

    /**
     * Hook called on the fresh clone before evaluate, with the first 10% of the progress range; it
     * is not called when a paused operation is resumed.
     */
    protected void preEvaluateOperation(
        AssetContext assetContext, TestExec testExec, O operationClone, @Nullable ProgressCallback progressCallback
    ) throws LisaException {
        //nothing by default
    }

    /**
     * Called on both the fresh and the resumed path, with the full progress callback, and before
     * the operation is checked for a pause.
     */
    protected void handleResponse(
        AssetContext assetContext, TestExec testExec, O operationClone, Object response,
        @Nullable ProgressCallback progressCallback
    ) throws LisaException {
        //nothing by default
    }

    /**
     * A null or empty list makes getVSResourceName return null.
     */
    protected List<Asset<?>> getResourceAssets() {
        return null;
    }

    @Override
    public String getOnError() {
        return this.onError;
    }

    @Override
    public void setOnError(String ex) {
        this.onError = ex;
    }

    @Override
    public void initialize(TestCase tc, Element el) throws TestDefException {
        // Without an onExNode child the default "abort" stays in place.
        String ex = XMLUtils.findChildGetItsText(el, ONEXCEPTION_NODE);
        if (ex != null) {
            this.setOnError(ex);
        }

        // The root context is used because initialize has no TestExec from which to get a per-run
        // step context.
        AssetContext assetContext = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        try {
            this.getOperation().readFromXml(assetContext, el);
        } catch (LisaException e) {
            // The LisaException is rewrapped as a TestDefException, keeping its message and cause.
            throw new TestDefException(e.getMessage(), e);
        }
    }

    @Override
    public void writeSubXML(PrintWriter out) {
        if (this.getOnError() != null) {
            XMLUtils.streamTagAndChild(out, ONEXCEPTION_NODE, this.getOnError());
        }

        AssetContext assetContext = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        this.getOperation().writeToXml(assetContext, out);
    }

    @Override
    public void execute(TestExec testExec) throws TestRunException {
        this.execute(testExec, ProgressUtils.getProgressCallback(testExec));
    }

    protected String getPausedOperationProp(TestExec testExec) {
        // For example, a node named "Login" gives "lisa.hidden.Login.pausedInfo", so pauses in
        // different steps of one run use separate keys.
        return PROP_PAUSEDOPERATION_PREFIX + testExec.getCurrentNodeName() + PROP_PAUSEDOPERATION_SUFFIX;
    }

    public void execute(TestExec testExec, ProgressCallback progressCallback) throws TestRunException {
        // Lets destroy interrupt this thread; the innermost finally clears the value again even if
        // closing the context throws.
        testExec.setStateValue(PROP_EXECUTINGTHREAD, Thread.currentThread(), false);

        String pausedOperationProp = this.getPausedOperationProp(testExec);
        boolean operationIsPaused = false;
        try {
            DefaultAssetContextFactory arf = DefaultAssetContextFactory.getInstance();
            AssetContext assetContext = arf.getAssetRuntimeManager(testExec).getStepContext(testExec);

            O internalOperation = (O) testExec.getStateValue(pausedOperationProp);
            Object response;
            // The stored state is removed before resuming, so a failed resume is not retried: the
            // next execute starts from a new clone.
            if (internalOperation != null) {
                // clear paused state val
                testExec.removeState(pausedOperationProp);

                // resume
                response = ((PausableRuntimeOperation) internalOperation).resume(assetContext, testExec, progressCallback);
            } else {
                internalOperation = this.getOperation().getValue();
                if (internalOperation == null) {
                    // The finally block still runs on this early return, closing the step context
                    // and clearing the executing thread.
                    return;                             //Nothing to do;
                }

                // The clone is needed because AbstractRuntimeOperation.execute rejects operations
                // that were not produced by copying; it also keeps evaluation results off the
                // template.
                internalOperation = (O) internalOperation.deepClone();

                //Evaluate Operation
                this.preEvaluateOperation(assetContext, testExec, internalOperation, ProgressUtils.wrap(progressCallback, 0, 0.10));
                internalOperation.evaluate(assetContext, testExec, ProgressUtils.wrap(progressCallback, 0.10, 0.30));

                //Execute Operation
                response = internalOperation.execute(assetContext, testExec, ProgressUtils.wrap(progressCallback, 0.30, 1));
            }

            this.handleResponse(assetContext, testExec, internalOperation, response, progressCallback);

            // A paused operation is stored under the node key, and operationIsPaused makes the
            // finally block pause the step context instead of closing it.
            if (internalOperation instanceof PausableRuntimeOperation) {
                if (((PausableRuntimeOperation) internalOperation).isPaused(assetContext, testExec)) {
                    operationIsPaused = true;
                    testExec.setStateValue(pausedOperationProp, internalOperation, false);
                }
            }
        } catch (InterruptedLisaException e) {
            // Interrupts that arrive while the test is stopping or ending are ignored; any other
            // interrupt is reported as a node failure using onError.
            if (testExec.isStopSoon() || testExec.isTestEnding()) {
                //swallow
            } else {
                //Report as a failed node
                testExec.setLastResponse(e);
                raiseNodeFailedEvent(testExec, this.onError, name, e.getMessage(), e);
            }
        } catch (Exception e) {
            //Log exception as the last response
            testExec.setLastResponse(e);
            // Covers all other failures, including the IllegalStateException thrown for an
            // operation that was not cloned and evaluated.
            raiseNodeFailedEvent(testExec, this.onError, name, e.getMessage(), e);
        } finally {
            try {
                //Close context
                if (operationIsPaused) {
                    DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).pauseStepContext(testExec);
                } else {
                    DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).closeStepContext(testExec);
                }
            } finally {
                testExec.setStateValue(PROP_EXECUTINGTHREAD, null, false);
            }
        }
    }

    @Override
    public void destroy(TestExec testExec) {
        //Stop step if running
        Thread executingThread = (Thread) testExec.getStateValue(PROP_EXECUTINGTHREAD);
        // The value is set only while execute is running, so null means there is nothing to stop.
        if (executingThread != null) {
            executingThread.interrupt();
        }
        super.destroy(testExec);
    }

    /**
     * Returns the names of the resource assets, evaluated with the test's configuration properties
     * and joined by ", ", for example "A, B". Assets whose evaluation fails are skipped, so the
     * result can be an empty string.
     */
    public String getVSResourceName(TestCase activeTest) {
        List<Asset<?>> resources = this.getResourceAssets();
        if (resources == null || resources.isEmpty()) {
            return null;
        }

        AssetContext assetContext = AssetListPanel.getConfigAssetContext(activeTest);

        //Get the props used to evaluate asset names
        List<Configuration> configList = AssetUtils.getConfigListRootToLeaf(activeTest);
        // A throwaway TestExec that only carries the configuration properties, loaded in
        // root-to-leaf order.
        TestExec testExec = TestExec.makeSimpleTestExec();
        try {
            for (Configuration currConfig : configList) {
                testExec.setStateValues(currConfig.getProps(activeTest.getLaunchState()), false);
            }
        } catch (TestDefException e) {
            //Ignore
        }

        StringBuilder buf = new StringBuilder();
        for (Asset<?> currAsset : resources) {
            try {
                // Evaluating a clone leaves the step's own asset definitions unchanged.
                currAsset = currAsset.deepClone();
                currAsset.evaluate(assetContext, testExec, null);

                if (buf.length() > 0) {
                    buf.append(", ");
                }
                buf.append(AssetUtils.getAssetName(assetContext, currAsset));
            } catch (LisaException e) {
                //Skip it
            }
        }

        return buf.toString();
    }

}
