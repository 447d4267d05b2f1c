/*
 * Embeds an OperationEditor in a Swing panel that edits the operation held by an operation step,
 * and keeps the editor's asset context matched to the test case's active configuration.
 * setController unregisters from the previous test case and registers as a config listener on the
 * new one. configChanged then rebuilds the asset context for the new configuration and pushes it
 * into the editor. The editor is built lazily on the first display call, so save requires that
 * display has already run. Subclasses only decide how the default grid manager is wrapped.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.editor.ConfigListener;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.CustomCompanionEditor;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestExec;

import java.awt.BorderLayout;

/**
 * Abstract companion editor for operation steps; subclasses supply the grid manager used by the operation editor.
 *
 * @param <O> the runtime operation type of the edited step
 */
public abstract class AbstractOperationCompanionEditor<O extends RuntimeOperation<?>> extends CustomCompanionEditor
        implements ConfigListener {
    /**
     * Created by setup on the first display call; while it is still null, isEditorValid returns
     * null without checking anything.
     */
    private OperationEditor editor;
    private AssetContext context;
    private TestExec currentTestExec;

    /**
     * Resolves the test case info from the controller on every call instead of capturing it, so
     * the asset context follows later controller changes.
     */
    private final EditorContext editorContext = new EditorContextAdapter() {
        public TestCaseInfo getTestCaseInfo() {
            return AbstractOperationCompanionEditor.this.getTestCaseInfo();
        }
    };

    /**
     * removeListener must run before super.setController so that it unregisters from the old
     * controller's test case. After the call, getTestCaseInfo refers to the new one.
     * currentTestExec is recorded so that the next configChanged can destroy the asset state tied
     * to it.
     */
    public void setController(Controller ctr) {
        removeListener();
        super.setController(ctr);
        currentTestExec = null;
        if (getSpecificController() != null && getTestCaseInfo() != null) {
            currentTestExec = getTestExec();
            getTestCaseInfo().addConfigListener(this);
        }
    }

    public void destroy() {
        removeListener();
        super.destroy();
    }

    protected abstract MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager gridManager);

    private void removeListener() {
        if (getSpecificController() != null && getTestCaseInfo() != null) {
            getTestCaseInfo().removeConfigListener(this);
        }
    }

    private TestExec getTestExec() {
        return getTestCaseInfo().getTestExec();
    }

    protected TestCaseInfo getTestCaseInfo() {
        return getSpecificController().getTestCaseInfo();
    }

    protected AbstractOperationStep<O> getNode() {
        return getSpecificController().getStep();
    }

    protected StepDelegateController<AbstractOperationStep<O>> getSpecificController() {
        // Only the raw StepDelegateController type is checked at runtime; the step's type
        // parameter is not.
        return (StepDelegateController<AbstractOperationStep<O>>) getController();
    }

    /**
     * Destroys the asset state of the test exec seen before the change. It then builds a context
     * from the current project and the new configuration, layered with editorContext, and hands
     * that context to an editor that already exists. Finally it records the current test exec for
     * the next change.
     */
    public void configChanged(Configuration newconfig) {
        if (currentTestExec != null) {
            DefaultAssetContextFactory.getInstance().destroyAssetContextState(currentTestExec);
        }
        context = DefaultAssetContextFactory.getInstance()
                                            .addEditorContext(AssetListPanel
                                                        .getConfigAssetContext(LisaFrame.getLisaMainPanel()
                                                                                        .getCurrentProject(), newconfig),
                                                              editorContext);
        if (editor != null) {
            editor.assetContextChanged(context);
        }
        currentTestExec = getTestExec();
    }

    private void setup() {
        context = AssetListPanel.getConfigAssetContext(LisaFrame.getLisaMainPanel().getCurrentProject());
        context = DefaultAssetContextFactory.getInstance().addEditorContext(context, editorContext);
        setLayout(new BorderLayout());
        DefaultMutableGridManager mainGridMan = new DefaultMutableGridManager();
        // The subclass wraps or replaces the default manager; whatever it returns is what the
        // editor uses.
        MutableGridManager manager = buildOperationMutableGridManager(mainGridMan);
        Operation<?> operation = getNode().getOperation().getValue();

        editor = new OperationEditor(context, operation, manager, false);
        add(editor, BorderLayout.CENTER);
    }

    public String isEditorValid() {
        return editor == null ? null : editor.isEditorValid();
    }

    public void display() {
        if (editor == null) {
            setup();
        }
        isEditorValid();
    }

    public void save() {
        // Throws NullPointerException if display has never run, because only setup creates the
        // editor.
        editor.commit();
    }

}
