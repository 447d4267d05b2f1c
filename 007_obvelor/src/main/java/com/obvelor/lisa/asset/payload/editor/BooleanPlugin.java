package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.test.LisaException;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Edits a Boolean payload with a check box; an unset value shows as not ticked.
 */
public class BooleanPlugin extends AbstractEditorPluginState {

	private final Payload<? extends Boolean> payload;

	private JCheckBox checkBox;

	public BooleanPlugin(AssetContext assetContext, Payload<? extends Boolean> payload) {
		super(assetContext);
		this.payload = payload;
	}

	private boolean getPayloadValue() {
		try {
			Boolean value = payload.createInstance(assetContext, null);
			return value != null && value.booleanValue();
		} catch (LisaException e) {
			return false;
		}
	}

	protected JComponent getComponent() {
		if (checkBox == null) {
			checkBox = new JCheckBox();
			checkBox.setOpaque(false);
			checkBox.setSelected(getPayloadValue());
		}
		return checkBox;
	}

	public Object getValue() {
		getComponent();
		return Boolean.valueOf(checkBox.isSelected());
	}

	protected void registerFireChange() {
		checkBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				fireChange();
			}
		});
	}

	public boolean hasChanged() {
		return checkBox != null && checkBox.isSelected() != getPayloadValue();
	}

	public void updatePayload() {
		if (checkBox != null) {
			payload.readFromObject(assetContext, Boolean.valueOf(checkBox.isSelected()));
		}
	}
}
