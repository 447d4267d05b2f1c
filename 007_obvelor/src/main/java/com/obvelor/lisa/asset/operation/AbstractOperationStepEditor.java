package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.operation.editor.OperationEditor;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.EditorContextAdapter;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.util.KeyValuePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor of a step that runs an operation: the step connections (on error, on timeout, ...) as
 * step lists on top, then the operation's parameters in a grid. Subclasses arrange the grid
 * ({@link #buildOperationMutableGridManager}) and add connections ({@link #getConnectionDropDowns}).
 *
 * @param <O> the operation class of the step.
 */
public abstract class AbstractOperationStepEditor<O extends RuntimeOperation<?>> extends CustomEditor {

    private static final long serialVersionUID = 1L;

    private final boolean showRequestPanel;
    private final boolean showResponsePanel;

    private OperationEditor editor;
    private NodeListDropdown onErrorDropdown;
    private NodeListDropdown onTimeoutDropdown;

    protected AbstractOperationStepEditor() {
        this(true, true);
    }

    /**
     * @param showRequestPanel whether a grid of its own is made for the request payload.
     * @param showResponsePanel whether the step shows a response.
     */
    protected AbstractOperationStepEditor(boolean showRequestPanel, boolean showResponsePanel) {
        super();
        this.showRequestPanel = showRequestPanel;
        this.showResponsePanel = showResponsePanel;
        setLayout(new BorderLayout());
    }

    public boolean isShowRequestPanel() {
        return showRequestPanel;
    }

    public boolean isShowResponsePanel() {
        return showResponsePanel;
    }

    @SuppressWarnings("unchecked")
    protected AbstractOperationStep<O> getNode() {
        return getSpecificController().getStep();
    }

    @SuppressWarnings("unchecked")
    protected com.obvelor.lisa.StepDelegateController<AbstractOperationStep<O>> getSpecificController() {
        return (com.obvelor.lisa.StepDelegateController<AbstractOperationStep<O>>) getController();
    }

    protected TestCaseInfo getTestCaseInfo() {
        TestNodeInfo node = getController().getTestNode();
        return node == null ? null : node.getTestCaseInfo();
    }

    /**
     * Shows the new on-error step in the editor.
     */
    public void setOnError(String target) {
        if (onErrorDropdown != null) {
            onErrorDropdown.setCurrElement(target);
        }
    }

    /**
     * Shows the new on-timeout step in the editor.
     */
    public void setOnTimeout(String target) {
        if (onTimeoutDropdown != null) {
            onTimeoutDropdown.setCurrElement(target);
        }
    }

    /**
     * @return the step lists of the step's connections, each with the spec that labels it: the
     *         on-error step, and the on-timeout step of a step with a timeout.
     */
    protected List<KeyValuePair<Spec, NodeListDropdown>> getConnectionDropDowns(AbstractOperationStep<O> node) {
        List<KeyValuePair<Spec, NodeListDropdown>> list = new ArrayList<KeyValuePair<Spec, NodeListDropdown>>();
        List<TestNodeInfo> nodes = getTestCaseInfo() == null ? new ArrayList<TestNodeInfo>() : getTestCaseInfo().getNodes();

        onErrorDropdown = new NodeListDropdown(false, true, true);
        onErrorDropdown.setList(nodes);
        onErrorDropdown.setCurrElement(node.getOnError() != null ? node.getOnError() : "abort");
        list.add(new KeyValuePair<Spec, NodeListDropdown>(new AbstractSpecImpl(ModuleAsset.resources.get("asset.ui.step.onerror.label"),
                ModuleAsset.resources.get("asset.ui.step.onerror.desc"), Spec.CATEGORY_BASIC), onErrorDropdown));

        if (node instanceof AbstractTimeoutOperationStep<?>) {
            AbstractTimeoutOperationStep<?> timeoutNode = (AbstractTimeoutOperationStep<?>) node;
            onTimeoutDropdown = new NodeListDropdown(false, true);
            onTimeoutDropdown.setList(nodes);
            onTimeoutDropdown.setCurrElement(timeoutNode.getOnTimeout() != null ? timeoutNode.getOnTimeout() : "abort");
            list.add(new KeyValuePair<Spec, NodeListDropdown>(new AbstractSpecImpl(ModuleAsset.resources.get("asset.ui.step.ontimeout.label"),
                    ModuleAsset.resources.get("asset.ui.step.ontimeout.desc"), Spec.CATEGORY_BASIC), onTimeoutDropdown));
        }
        return list;
    }

    /**
     * @return the grid the operation's parameters are laid out in; by default the main grid.
     */
    protected MutableGridManager buildOperationMutableGridManager(DefaultMutableGridManager mainGridMan, DefaultMutableGridManager requestPayloadGrid) {
        return mainGridMan;
    }

    /**
     * Builds the editor on first display.
     */
    public void display() {
        if (editor != null) {
            return;
        }
        AbstractOperationStep<O> node = getNode();
        JPanel connections = new JPanel(new GridBagLayout());
        connections.setOpaque(false);
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(2, 2, 2, 2);
        c.anchor = GridBagConstraints.WEST;
        int row = 0;
        for (KeyValuePair<Spec, NodeListDropdown> pair : getConnectionDropDowns(node)) {
            c.gridy = row++;
            c.gridx = 0;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            JLabel label = new JLabel(pair.getKey().getName());
            label.setToolTipText(pair.getKey().getDescription());
            connections.add(label, c);
            c.gridx = 1;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            connections.add(pair.getValue(), c);
        }

        AssetContext context = DefaultAssetContextFactory.getInstance().addEditorContext(assetContext(), new EditorContextAdapter() {
            @Override
            public TestCaseInfo getTestCaseInfo() {
                return AbstractOperationStepEditor.this.getTestCaseInfo();
            }
        });
        DefaultMutableGridManager mainGridMan = new DefaultMutableGridManager();
        DefaultMutableGridManager requestPayloadGrid = new DefaultMutableGridManager();
        MutableGridManager manager = buildOperationMutableGridManager(mainGridMan, requestPayloadGrid);
        editor = new OperationEditor(context, node.getOperation(), manager, false);

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
        center.add(mainGridMan.getPanel());
        if (showRequestPanel) {
            center.add(requestPayloadGrid.getPanel());
        }
        add(connections, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
    }

    private AssetContext assetContext() {
        TestCaseInfo info = getTestCaseInfo();
        if (info != null && info.getTestCase() != null) {
            return AssetListPanel.getConfigAssetContext(info.getTestCase());
        }
        return DefaultAssetContextFactory.getInstance().getRootAssetContext();
    }

    /**
     * @return null when the entries are valid (or the editor was not shown), else the message.
     */
    public String isEditorValid() {
        return editor == null ? null : editor.isEditorValid();
    }

    /**
     * Takes the entries into the step.
     */
    public void save() {
        if (editor == null) {
            return;
        }
        editor.commit();
        AbstractOperationStep<O> node = getNode();
        if (onErrorDropdown != null) {
            node.setOnError(onErrorDropdown.getCurrentNodeName());
        }
        if (onTimeoutDropdown != null && node instanceof AbstractTimeoutOperationStep<?>) {
            ((AbstractTimeoutOperationStep<?>) node).setOnTimeout(onTimeoutDropdown.getCurrentNodeName());
        }
    }
}
