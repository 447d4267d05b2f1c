package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.AbstractEditorPluginState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Chooses one of the keys of the source map of a {@link SpecMapKeyPayload}. The offered keys are
 * kept in step with the map editor through {@link #updateCombo(List)} and
 * {@link #updateComboKey(int, String, String)}.
 */
public class SpecMapKeySelectorPlugin extends AbstractEditorPluginState {

	private final SpecMapKeyPayload spec;

	private final String value;

	private JComboBox<String> combo;

	private List<String> keys;

	/**
	 * @param spec the parameter edited.
	 * @param value the key chosen now, or null.
	 */
	public SpecMapKeySelectorPlugin(AssetContext assetContext, SpecMapKeyPayload spec, String value) {
		super(assetContext);
		this.spec = spec;
		this.value = value;
		this.keys = new ArrayList<String>();
		SpecMap<?, ?, ?, ?> sourceMap = spec.getSourceMap();
		if (sourceMap != null) {
			keys.addAll(sourceMap.getKeys());
		}
	}

	protected JComponent getComponent() {
		if (combo == null) {
			combo = new JComboBox<String>();
			fill(value);
		}
		return combo;
	}

	private void fill(String selected) {
		combo.removeAllItems();
		if (!spec.isRequiresValue()) {
			combo.addItem(null);
		}
		for (String key : keys) {
			combo.addItem(key);
		}
		if (selected != null && !keys.contains(selected)) {
			combo.addItem(selected);
		}
		combo.setSelectedItem(selected);
	}

	/**
	 * Offers these keys; the chosen key stays chosen.
	 */
	public void updateCombo(List<String> newKeys) {
		this.keys = new ArrayList<String>(newKeys);
		if (combo != null) {
			fill((String) combo.getSelectedItem());
		}
	}

	/**
	 * Renames the key at the index; a chosen key that is renamed stays chosen under its new name.
	 */
	public void updateComboKey(int index, String oldKey, String newKey) {
		if (index >= 0 && index < keys.size()) {
			keys.set(index, newKey);
		} else {
			int i = keys.indexOf(oldKey);
			if (i >= 0) {
				keys.set(i, newKey);
			}
		}
		if (combo != null) {
			String selected = (String) combo.getSelectedItem();
			fill(selected != null && selected.equals(oldKey) ? newKey : selected);
		}
	}

	public Object getValue() {
		getComponent();
		return combo.getSelectedItem();
	}

	protected void registerFireChange() {
		combo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireChange();
			}
		});
	}

	public boolean hasChanged() {
		if (combo == null) {
			return false;
		}
		Object selected = combo.getSelectedItem();
		return selected == null ? value != null : !selected.equals(value);
	}

	public void updatePayload() {
		if (combo != null) {
			spec.setValueInstance(combo.getSelectedItem());
		}
	}
}
