package com.obvelor.lisa.asset.operation.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.ui.DefaultMutableGridManager;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * A panel that edits an operation (or the operation of a {@link SpecOperation}) in a grid of its
 * parameters.
 */
public class OperationEditor extends JPanel {

    private static final long serialVersionUID = 1L;

    private final SpecPayloadEditorPluginImpl plugin;
    private final Operation<?> operation;
    private final boolean readOnly;

    /**
     * Edits the operation of the spec in the given grid.
     */
    public OperationEditor(AssetContext context, SpecOperation<?, ?> spec, MutableGridManager manager, boolean readOnly) {
        this(spec.getEditorPlugin(context, readOnly), null, manager, readOnly);
    }

    /**
     * Edits the operation of the spec in a grid of its own.
     */
    public OperationEditor(AssetContext context, SpecOperation<?, ?> spec, boolean readOnly) {
        this(context, spec, new DefaultMutableGridManager(), readOnly);
    }

    /**
     * Edits the operation in the given grid.
     */
    public OperationEditor(AssetContext context, Operation<?> operation, MutableGridManager manager, boolean readOnly) {
        this(new SpecPayloadEditorPluginImpl(context, VariableOperationEditorPlugin.containerOf(operation), readOnly), operation, manager, readOnly);
    }

    private OperationEditor(SpecPayloadEditorPluginImpl plugin, Operation<?> operation, MutableGridManager manager, boolean readOnly) {
        super(new BorderLayout());
        setOpaque(false);
        this.plugin = plugin;
        this.operation = operation;
        this.readOnly = readOnly;
        plugin.addToGrid(manager);
        add(manager.getPanel(), BorderLayout.CENTER);
    }

    /**
     * @return the plugin that edits the operation's parameters.
     */
    public SpecPayloadEditorPluginImpl getPlugin() {
        return plugin;
    }

    /**
     * @return the operation edited.
     */
    public Operation<?> getOperation() {
        if (plugin instanceof VariableOperationEditorPlugin<?, ?>) {
            return ((VariableOperationEditorPlugin<?, ?>) plugin).getOperation();
        }
        return operation;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void assetContextChanged(AssetContext context) {
        plugin.assetContextChanged(context);
    }

    /**
     * @return null when the entries are valid, else the message.
     */
    public String isEditorValid() {
        return plugin.isEditorValid();
    }

    public boolean hasChanged() {
        return plugin.hasChanged();
    }

    /**
     * Takes the entries into the operation (and the operation into its spec).
     */
    public void commit() {
        if (!readOnly) {
            plugin.updatePayload();
        }
    }

    /**
     * Same as {@link #commit()}.
     */
    public void save() {
        commit();
    }
}
