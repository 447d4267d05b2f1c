package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Shows a text read-only. As an editor it never changes anything.
 */
public class SimpleViewerPlugin implements PayloadEditorPlugin {

	private final String text;

	private JTextField field;

	/**
	 * @param text the text shown; null shows nothing.
	 */
	public SimpleViewerPlugin(String text) {
		this.text = text;
	}

	public JComponent getComponent(boolean darkBackground) {
		if (field == null) {
			field = new JTextField(text == null ? "" : text);
			field.setEditable(false);
			field.setCaretPosition(0);
			if (darkBackground) {
				field.setOpaque(false);
			}
		}
		return field;
	}

	public boolean isEditorCompact() {
		return true;
	}

	public boolean hasChanged() {
		return false;
	}

	public void updatePayload() {
	}

	public String isEditorValid() {
		return null;
	}

	public void assetContextChanged(AssetContext newContext) {
	}
}
