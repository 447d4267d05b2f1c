package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.ui.rules.GridDisplayMode;
import com.obvelor.lisa.asset.ui.rules.GridRuleSet;
import com.obvelor.lisa.asset.ui.rules.GridSeparator;
import com.obvelor.lisa.asset.ui.rules.GridSeparatorRule;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.swing.MutableGrid;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Edits the parameters of a {@link SpecParameterContainer}: each parameter gets its own editor
 * (or viewer when read-only), laid out as one row of a grid, or, for embedded display, with the
 * rows of its own editor. The rules of {@link #getRuleSet()} and of the grid manager decide how
 * each parameter is shown and what separates the rows. Only editors that have been laid out are
 * asked for changes, saved and checked. Changes in the parameter editors are passed
 * on to the listeners with the parameter as the source.
 */
public class SpecPayloadEditorPluginImpl implements SpecPayloadEditorPlugin, PayloadEditorPluginState {

	protected AssetContext assetContext;

	private final SpecParameterContainer container;

	private final boolean readOnly;

	private final GridRuleSet ruleSet = new GridRuleSet();

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	/** The editors, one per parameter, in parameter order; made on first use. */
	private List<KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin>> plugins;

	private MutableGridManager gridManager;

	/** The editors laid out so far; only these are asked for changes and checked. */
	private final java.util.Set<PayloadViewerPlugin> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<PayloadViewerPlugin, Boolean>());

	private DefaultMutableGridManager ownGridManager;

	private boolean pro = true;

	/**
	 * @param assetContext the context of the editors.
	 * @param container the parameters edited.
	 * @param readOnly whether the parameters are only shown.
	 */
	public SpecPayloadEditorPluginImpl(AssetContext assetContext, SpecParameterContainer container, boolean readOnly) {
		this.assetContext = assetContext;
		this.container = container;
		this.readOnly = readOnly;
	}

	/**
	 * @return the rules deciding how the parameters are shown; asked before the grid manager's.
	 */
	public GridRuleSet getRuleSet() {
		return ruleSet;
	}

	private List<KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin>> getPlugins() {
		if (plugins == null) {
			List<KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin>> list = new ArrayList<KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin>>();
			for (final SpecParameter<?, ?> parameter : container.getSpecParameters()) {
				PayloadViewerPlugin plugin = readOnly ? parameter.getViewerPlugin(assetContext) : parameter.getEditorPlugin(assetContext);
				if (plugin instanceof PayloadEditorPluginState) {
					((PayloadEditorPluginState) plugin).addListener(new Listener() {
						public void valueChanged(Object source, Object value) {
							fireChange(parameter, value);
						}
					});
				}
				list.add(new KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin>(parameter, plugin));
			}
			plugins = list;
		}
		return plugins;
	}

	/**
	 * @return the editor of the parameter with the tag, or null.
	 */
	public PayloadViewerPlugin getEditorPlugin(String tag) {
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			if (tag == null ? pair.getKey().getTag() == null : tag.equals(pair.getKey().getTag())) {
				return pair.getValue();
			}
		}
		return null;
	}

	/**
	 * @return the editors by parameter tag, in parameter order.
	 */
	public List<KeyValuePair<String, PayloadViewerPlugin>> getEditorPlugins() {
		List<KeyValuePair<String, PayloadViewerPlugin>> result = new ArrayList<KeyValuePair<String, PayloadViewerPlugin>>();
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			result.add(new KeyValuePair<String, PayloadViewerPlugin>(pair.getKey().getTag(), pair.getValue()));
		}
		return result;
	}

	// ---------------------------------------------------------------- layout

	/**
	 * @return how the parameter is shown: as the rules say, else in one row when its editor is
	 *         compact and embedded otherwise.
	 */
	protected GridDisplayMode getDisplayMode(SpecParameter<?, ?> parameter, PayloadViewerPlugin plugin, MutableGridManager manager) {
		GridDisplayMode mode = ruleSet.getDisplayMode(parameter, container, null);
		mode = manager.getDisplayMode(parameter, container, mode);
		if (mode == null) {
			mode = plugin == null || plugin.isEditorCompact() ? GridDisplayMode.COMPACT : GridDisplayMode.EMBEDDED;
		}
		return mode;
	}

	public void addToGrid(MutableGridManager manager) {
		this.gridManager = manager;
		GridSeparatorRule.Position position = GridSeparatorRule.Position.FIRST;
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			SpecParameter<?, ?> parameter = pair.getKey();
			PayloadViewerPlugin plugin = pair.getValue();
			if (!pro && Spec.CATEGORY_ADVANCED.equals(parameter.getCategory())) {
				continue;
			}
			GridDisplayMode mode = getDisplayMode(parameter, plugin, manager);
			if (mode == GridDisplayMode.NONE || plugin == null) {
				continue;
			}
			MutableGrid<Component> grid = manager.getGrid(parameter);
			if (grid == null) {
				grid = manager.getGrid();
			}
			addSeparator(manager, grid, parameter, position, mode);
			position = GridSeparatorRule.Position.MIDDLE;

			shown.add(plugin);
			if ((mode == GridDisplayMode.EMBEDDED || mode == GridDisplayMode.EMBEDDED_FULLHEIGHT)
					&& plugin instanceof SpecPayloadEditorPlugin) {
				if (plugin instanceof SpecPayloadEditorPluginImpl) {
					((SpecPayloadEditorPluginImpl) plugin).pro = pro;
				}
				((SpecPayloadEditorPlugin) plugin).addToGrid(manager);
			} else if (plugin.isEditorCompact() && mode == GridDisplayMode.COMPACT) {
				JLabel label = new JLabel(parameter.getName());
				AssetEditorUtils.setToolTip(label, parameter.getDescription());
				grid.add(new Component[] { label, null, plugin.getComponent(false) });
			} else {
				JLabel label = new JLabel(parameter.getName());
				AssetEditorUtils.setToolTip(label, parameter.getDescription());
				grid.add(new Component[] { label });
				grid.addFullWidthComponent(plugin.getComponent(false));
			}
		}
		addSeparator(manager, manager.getGrid(), null, GridSeparatorRule.Position.LAST, null);
	}

	private void addSeparator(MutableGridManager manager, MutableGrid<Component> grid, SpecParameter<?, ?> parameter,
			GridSeparatorRule.Position position, GridDisplayMode mode) {
		GridSeparator separator = ruleSet.getSeparator(container, parameter, position, mode, null);
		separator = manager.getSeparator(container, parameter, position, mode, separator);
		if (separator == null || !separator.isVisible()) {
			return;
		}
		grid.addSeparator();
		if (separator.isTitleBar()) {
			String title = separator.getTitle();
			if (title == null && parameter != null) {
				title = ruleSet.getSeparatorName(parameter, container, manager.getSeparatorName(parameter, container));
			}
			if (title != null) {
				grid.addFullWidthComponent(new JLabel(title));
			}
		}
	}

	/**
	 * Lays the parameters out in a grid of its own.
	 */
	public JComponent getComponent(boolean darkBackground) {
		if (ownGridManager == null) {
			ownGridManager = new DefaultMutableGridManager();
			addToGrid(ownGridManager);
		}
		return ownGridManager.getPanel();
	}

	public boolean isEditorCompact() {
		return false;
	}

	public JComponent getOuterControl(boolean darkBackground) {
		return null;
	}

	/**
	 * Shows or hides the advanced parameters; a grid already laid out is laid out again.
	 */
	public void setPro(boolean pro) {
		if (this.pro == pro) {
			return;
		}
		this.pro = pro;
		MutableGridManager manager = gridManager;
		if (manager != null) {
			manager.clear();
			addToGrid(manager);
		}
	}

	// ---------------------------------------------------------------- editing

	public boolean hasChanged() {
		if (readOnly) {
			return false;
		}
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			if (shown.contains(pair.getValue()) && pair.getValue() instanceof PayloadEditorPlugin
					&& ((PayloadEditorPlugin) pair.getValue()).hasChanged()) {
				return true;
			}
		}
		return false;
	}

	public void updatePayload() {
		if (readOnly) {
			return;
		}
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			if (shown.contains(pair.getValue()) && pair.getValue() instanceof PayloadEditorPlugin) {
				PayloadEditorPlugin plugin = (PayloadEditorPlugin) pair.getValue();
				if (plugin.hasChanged()) {
					plugin.updatePayload();
				}
			}
		}
	}

	/**
	 * Checks each editor, then each entered value against its parameter.
	 *
	 * @return the first message, prefixed with the parameter's name, or null.
	 */
	public String isEditorValid() {
		if (readOnly) {
			return null;
		}
		for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : getPlugins()) {
			SpecParameter<?, ?> parameter = pair.getKey();
			if (!shown.contains(pair.getValue()) || !(pair.getValue() instanceof PayloadEditorPlugin)) {
				continue;
			}
			String message = ((PayloadEditorPlugin) pair.getValue()).isEditorValid();
			if (message == null && pair.getValue() instanceof PayloadEditorPluginState) {
				PayloadEditorPluginState state = (PayloadEditorPluginState) pair.getValue();
				message = parameter.isValueValid(state, state.getValue());
			}
			if (message != null) {
				return parameter.getName() + ": " + message;
			}
		}
		return null;
	}

	public void assetContextChanged(AssetContext newContext) {
		this.assetContext = newContext;
		if (plugins != null) {
			for (KeyValuePair<SpecParameter<?, ?>, PayloadViewerPlugin> pair : plugins) {
				if (pair.getValue() instanceof PayloadEditorPlugin) {
					((PayloadEditorPlugin) pair.getValue()).assetContextChanged(newContext);
				}
			}
		}
	}

	/**
	 * @return the editors by parameter tag.
	 */
	public Object getValue() {
		return Collections.unmodifiableList(getEditorPlugins());
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	/**
	 * Tells the listeners that the value of the source (a parameter) changed.
	 */
	protected void fireChange(Object source, Object value) {
		for (Listener listener : listeners) {
			listener.valueChanged(source, value);
		}
	}
}
