package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.MutableGridPanel;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits the entries of a {@link SpecMap}: one row per entry with its key and the editor of its
 * value, a button to remove the entry and one to add entries from the templates. Keys can be
 * changed only in maps with custom keys whose keys are not locked. Nothing changes in the map
 * before {@link #updatePayload()}. Listeners are told of added entries (a list of key and editor
 * pairs) and of renamed keys ({@link KeyChangeValue}), with the map as source.
 *
 * @param <S> the map type.
 * @param <SP> the type of the entry parameters.
 * @param <V> the type of the entry values.
 * @param <T> the type of the templates.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SpecMapEditorPluginImpl<S extends SpecMap<S, SP, V, T>, SP extends SpecParameter, V, T extends SpecMap.TemplateEntry<SP, V, T>>
		implements SpecPayloadEditorPlugin, PayloadEditorPluginState {

	/**
	 * The value told when the key of an entry is changed.
	 */
	public static class KeyChangeValue {

		private final int index;

		private final String oldKey;

		private final String newKey;

		public KeyChangeValue(int index, String oldKey, String newKey) {
			this.index = index;
			this.oldKey = oldKey;
			this.newKey = newKey;
		}

		/** @return the index of the entry. */
		public int getIndex() {
			return index;
		}

		public String getOldKey() {
			return oldKey;
		}

		public String getNewKey() {
			return newKey;
		}
	}

	/** One entry being edited. */
	private final class Row {
		String originalKey;
		final T template;
		final SP parameter;
		final PayloadViewerPlugin plugin;
		final JTextField keyField;
		String lastKey;

		Row(String originalKey, T template, SP parameter) {
			this.originalKey = originalKey;
			this.template = template;
			this.parameter = parameter;
			this.plugin = readOnly ? parameter.getViewerPlugin(assetContext) : parameter.getEditorPlugin(assetContext);
			this.keyField = new JTextField(originalKey == null ? "" : originalKey);
			this.keyField.setEditable(!readOnly && map.isAllowCustomKeys() && !map.isKeysLocked());
			this.lastKey = originalKey;
		}

		String getKey() {
			return keyField.getText();
		}
	}

	private AssetContext assetContext;

	private final S map;

	private final boolean readOnly;

	private final List<Row> rows = new ArrayList<Row>();

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private MutableGridPanel grid;

	private boolean structureChanged;

	public SpecMapEditorPluginImpl(AssetContext assetContext, SpecMap<S, SP, V, T> map, boolean readOnly) {
		this.assetContext = assetContext;
		this.map = (S) map;
		this.readOnly = readOnly;
		for (KeyValuePair<T, SP> pair : map.getMapList()) {
			rows.add(new Row(pair.getKey().getMapKey(), pair.getKey(), pair.getValue()));
		}
	}

	/**
	 * @return the editors of the entries, by key, in order.
	 */
	public List<KeyValuePair<String, PayloadViewerPlugin>> getEditorPlugins() {
		List<KeyValuePair<String, PayloadViewerPlugin>> result = new ArrayList<KeyValuePair<String, PayloadViewerPlugin>>();
		for (Row row : rows) {
			result.add(new KeyValuePair<String, PayloadViewerPlugin>(row.getKey(), row.plugin));
		}
		return result;
	}

	// ---------------------------------------------------------------- layout

	private void layoutRows() {
		grid.clear();
		for (final Row row : rows) {
			Component keyComponent = row.keyField.isEditable() ? row.keyField : new JLabel(row.getKey());
			Component remove = null;
			if (!readOnly && !map.isKeysLocked() && rows.size() > map.getMinimumSize()) {
				JButton button = new JButton("-");
				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						rows.remove(row);
						structureChanged = true;
						layoutRows();
					}
				});
				remove = button;
			}
			if (row.plugin == null) {
				grid.add(new Component[] { keyComponent, null, null, null, remove });
			} else if (row.plugin.isEditorCompact()) {
				grid.add(new Component[] { keyComponent, null, row.plugin.getComponent(false), null, remove });
			} else {
				grid.add(new Component[] { keyComponent, null, null, null, remove });
				grid.addFullWidthComponent(row.plugin.getComponent(false));
			}
		}
		if (!readOnly && !map.isKeysLocked() && (map.isAllowCustomKeys() || map.getTemplates().size() > rows.size())) {
			final JButton add = new JButton("+");
			add.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					List<T> templates = new ArrayList<T>(map.getTemplates().values());
					if (templates.size() == 1) {
						addRow(templates.get(0));
						return;
					}
					JPopupMenu menu = new JPopupMenu();
					for (final T template : templates) {
						JMenuItem item = new JMenuItem(template.getTemplateParameter().getName());
						item.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent ev) {
								addRow(template);
							}
						});
						menu.add(item);
					}
					menu.show(add, 0, add.getHeight());
				}
			});
			grid.add(new Component[] { add });
		}
		grid.getPanel().revalidate();
		grid.getPanel().repaint();
	}

	private void addRow(T template) {
		String key = map.generateKey(assetContext, template, template.getTemplateParameter(), rows.size());
		SP parameter = (SP) template.getTemplateParameter().cloneMetaData();
		Row row = new Row(key, template, parameter);
		row.keyField.setEditable(map.isAllowCustomKeys());
		rows.add(row);
		hookKeyField(row);
		structureChanged = true;
		layoutRows();
		fireChange(map, Collections.singletonList(new KeyValuePair<String, PayloadViewerPlugin>(key, row.plugin)));
	}

	private void hookKeyField(final Row row) {
		row.keyField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				keyChanged(row);
			}

			public void removeUpdate(DocumentEvent e) {
				keyChanged(row);
			}

			public void changedUpdate(DocumentEvent e) {
				keyChanged(row);
			}
		});
	}

	private void keyChanged(Row row) {
		String newKey = row.getKey();
		String oldKey = row.lastKey;
		row.lastKey = newKey;
		fireChange(map, new KeyChangeValue(rows.indexOf(row), oldKey, newKey));
	}

	private JComponent getPanel() {
		if (grid == null) {
			grid = new MutableGridPanel();
			grid.addFillWeight(2, 1);
			for (Row row : rows) {
				hookKeyField(row);
			}
			layoutRows();
		}
		return grid.getPanel();
	}

	public void addToGrid(MutableGridManager manager) {
		manager.getGrid().addFullWidthComponent(getPanel());
	}

	public JComponent getComponent(boolean darkBackground) {
		return getPanel();
	}

	public boolean isEditorCompact() {
		return false;
	}

	public JComponent getOuterControl(boolean darkBackground) {
		return null;
	}

	public void setPro(boolean pro) {
	}

	// ---------------------------------------------------------------- editing

	public boolean hasChanged() {
		if (readOnly) {
			return false;
		}
		if (structureChanged) {
			return true;
		}
		for (Row row : rows) {
			if (!java.util.Objects.equals(row.originalKey, row.getKey())) {
				return true;
			}
			if (row.plugin instanceof PayloadEditorPlugin && ((PayloadEditorPlugin) row.plugin).hasChanged()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves the edited values, then replaces the map's entries by the rows, in order.
	 */
	public void updatePayload() {
		if (readOnly) {
			return;
		}
		for (Row row : rows) {
			if (row.plugin instanceof PayloadEditorPlugin && ((PayloadEditorPlugin) row.plugin).hasChanged()) {
				((PayloadEditorPlugin) row.plugin).updatePayload();
			}
		}
		map.clear();
		for (Row row : rows) {
			String key = row.getKey();
			T template = row.template;
			if (!java.util.Objects.equals(key, template.getMapKey())) {
				template = template.cloneTemplate(key);
			}
			map.setValue(template, row.parameter);
			row.originalKey = key;
		}
		structureChanged = false;
	}

	/**
	 * Checks the keys (empty and repeated keys where the map does not allow them) and the entry
	 * editors.
	 */
	public String isEditorValid() {
		if (readOnly) {
			return null;
		}
		List<String> keys = new ArrayList<String>();
		for (Row row : rows) {
			String key = row.getKey();
			if (StrUtil.isEmpty(key) && !map.isAllowEmptyKeys()) {
				return map.getName() + ": " + (map.getKeySpec() != null ? map.getKeySpec().getName() : "key");
			}
			if (keys.contains(key) && !map.isAllowDuplicateKeys()) {
				return map.getName() + ": " + key;
			}
			keys.add(key);
			if (row.plugin instanceof PayloadEditorPlugin) {
				String message = ((PayloadEditorPlugin) row.plugin).isEditorValid();
				if (message != null) {
					return key + ": " + message;
				}
			}
		}
		return null;
	}

	public void assetContextChanged(AssetContext newContext) {
		this.assetContext = newContext;
		for (Row row : rows) {
			if (row.plugin instanceof PayloadEditorPlugin) {
				((PayloadEditorPlugin) row.plugin).assetContextChanged(newContext);
			}
		}
	}

	/**
	 * @return the editors of the entries, by key.
	 */
	public Object getValue() {
		return getEditorPlugins();
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	private void fireChange(Object source, Object value) {
		for (Listener listener : listeners) {
			listener.valueChanged(source, value);
		}
	}
}
