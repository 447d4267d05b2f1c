/*
 * Base test step that runs one asset operation. A deep copy of the configured operation is
 * pre-evaluated, evaluated and executed in the step's asset context, and the response goes to
 * handleResponse while failures go to handleError. A pausable operation that reports itself paused
 * is stored in test state under a key built from the node name. It is resumed the next time a step
 * with that node name runs, and the step context is paused rather than closed. The onError value
 * and the operation are read from and written to XML against the root asset context.
 * getVSResourceName evaluates the subclass's resource assets under the test's configurations to
 * build their names.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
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

public abstract class AbstractOperationStep<O extends RuntimeOperation<?>> extends TestNode
        implements StepWithErrorHandler, OperationStep<O> {
    @NonNls
    private static final String ONEXCEPTION_NODE = "onExNode";
    @NonNls
    private static final String PROP_PAUSEDOPERATION_PREFIX = "lisa.hidden.";
    @NonNls
    private static final String PROP_PAUSEDOPERATION_SUFFIX = ".pausedInfo";

    /**
     * Passed to raiseNodeFailedEvent by the default handleError.
     */
    private String onError = "abort";

    /**
     * Hook that is empty by default. It receives the cloned operation before evaluate and is given
     * the first tenth of the progress range.
     */
    protected void preEvaluateOperation(AssetContext context, TestExec testExec, O operation,
            @Nullable ProgressCallback progress) throws LisaException {

    }

    /**
     * Hook that is empty by default. It receives the result of either execute or resume, which may
     * be null.
     */
    protected void handleResponse(AssetContext context, TestExec testExec, O operation, Object response,
            @Nullable ProgressCallback progress) throws LisaException {

    }

    /**
     * The context and operation may be null here when the failure happens before they are
     * obtained. The exception becomes the last response, and the node fails according to onError.
     */
    protected void handleError(AssetContext context, TestExec testExec, O operation, Exception e,
            @Nullable ProgressCallback progress) throws TestRunException {
        testExec.setLastResponse(e);
        raiseNodeFailedEvent(testExec, onError, name, e.getMessage(), e);
    }

    /**
     * Null or an empty list makes getVSResourceName return null.
     */
    protected List<Asset<?>> getResourceAssets() {
        return null;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public void initialize(TestCase test, Element element) throws TestDefException {
        String s = XMLUtils.findChildGetItsText(element, ONEXCEPTION_NODE);
        if (s != null) {
            setOnError(s);
        }
        // Reads the operation against the root asset context, so no configuration values are
        // applied at load time.
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        try {
            getOperation().readFromXml(context, element);
        } catch (LisaException e) {
            throw new TestDefException(e.getMessage(), e);
        }
    }

    public void writeSubXML(PrintWriter pw) {
        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(pw, ONEXCEPTION_NODE, getOnError());
        }
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        getOperation().writeToXml(context, pw);
    }

    public void execute(TestExec testExec) throws TestRunException {
        execute(testExec, ProgressUtils.getProgressCallback(testExec));
    }

    /**
     * Example: a node named Login gives "lisa.hidden.Login.pausedInfo".
     */
    protected String getPausedOperationProp(TestExec testExec) {
        return PROP_PAUSEDOPERATION_PREFIX + testExec.getCurrentNodeName() + PROP_PAUSEDOPERATION_SUFFIX;
    }

    public void execute(TestExec testExec, ProgressCallback progress) throws TestRunException {
        String pausedOperationProp = getPausedOperationProp(testExec);

        AssetContext context = null;
        O operation = null;
        boolean paused = false;
        try {
            // The thread is registered for the duration of the step. The inner finally block
            // removes it even if pausing or closing the step context throws.
            DefaultAssetContextFactory.getInstance()
                                      .getAssetRuntimeManager(testExec)
                                      .addOperationThread(Thread.currentThread());
            context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).getStepContext(testExec);

            // A paused operation from an earlier run of this step is resumed instead of starting anew
            operation = (O) testExec.getStateValue(pausedOperationProp);
            Object response;
            if (operation != null) {
                // Removed before resuming so the operation is not resumed twice. It is stored
                // again only if it pauses again.
                testExec.removeState(pausedOperationProp);
                response = ((PausableRuntimeOperation) operation).resume(context, testExec, progress);
            } else {
                operation = (O) getOperation().getValue();
                if (operation == null) {
                    // With no configured operation, no response is handled, but the finally block
                    // still closes the step context.
                    return;
                }
                // Cloned so that evaluation and execution leave the step's configured operation
                // unchanged for later runs and for writeSubXML.
                operation = (O) operation.deepClone();
                // Progress is split across the phases: 0 to 0.1 for preEvaluateOperation, 0.1 to
                // 0.3 for evaluate and 0.3 to 1 for execute.
                preEvaluateOperation(context, testExec, operation, ProgressUtils.wrap(progress, 0, 0.1));
                operation.evaluate(context, testExec, ProgressUtils.wrap(progress, 0.1, 0.3));
                operation.setQuiet(isQuiet());
                response = operation.execute(context, testExec,
                        ProgressUtils.wrap(progress, 0.3, 1));
            }
            handleResponse(context, testExec, operation, response, progress);
            // Checked after handleResponse, on both the resumed and the newly executed operation.
            if (operation instanceof PausableRuntimeOperation
                && ((PausableRuntimeOperation<?>) operation).isPaused(context, testExec)) {
                paused = true;
                testExec.setStateValue(pausedOperationProp, operation, false);
            }
        } catch (InterruptedLisaException e) {
            // An interruption while the test is stopping or ending is dropped silently; otherwise
            // it fails the node like any other exception.
            if (!testExec.isStopSoon() && !testExec.isTestEnding()) {
                handleError(context, testExec, operation, e, progress);
            }
        } catch (Exception e) {
            handleError(context, testExec, operation, e, progress);
        } finally {
            try {
                // A paused operation keeps its step context for the later resume; in every other
                // case the context is closed.
                if (paused) {
                    DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).pauseStepContext(testExec);
                } else {
                    DefaultAssetContextFactory.getInstance()
                                              .getAssetRuntimeManager(testExec)
                                              .closeStepContext(testExec);
                }
            } finally {
                DefaultAssetContextFactory.getInstance()
                                          .getAssetRuntimeManager(testExec)
                                          .removeOperationThread(Thread.currentThread());
            }
        }
    }

    /**
     * Builds a throwaway TestExec by applying each configuration's properties in order from root
     * to leaf. Each resource asset is deep-cloned and evaluated against it, and the names are
     * joined with commas. Assets that fail evaluation are left out. For example, assets A and B
     * give "A, B", and null is returned if none succeed.
     */
    public String getVSResourceName(TestCase test) {
        List<Asset<?>> assets = getResourceAssets();
        if (assets != null && !assets.isEmpty()) {
            AssetContext context = AssetListPanel.getConfigAssetContext(test);
            List<Configuration> configList = AssetUtils.getConfigListRootToLeaf(test);
            TestExec testExec = TestExec.makeSimpleTestExec();
            try {
                for (Configuration config : configList) {
                    testExec.setStateValues(config.getProps(test.getLaunchState()), false);
                }
            } catch (TestDefException e) {
                // Ignore
            }
            StringBuilder buffer = new StringBuilder();
            for (Asset<?> asset : assets) {
                try {
                    // Evaluated on a clone so the subclass's asset objects are left unchanged.
                    asset = asset.deepClone();
                    asset.evaluate(context, testExec, null);
                    if (buffer.length() > 0) {
                        buffer.append(", ");
                    }
                    buffer.append(AssetUtils.getAssetName(context, asset));
                } catch (LisaException e) {
                    // Ignore
                }
            }
            return buffer.length() == 0 ? null : buffer.toString();
        }
        return null;
    }
}
