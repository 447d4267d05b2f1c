package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.util.StrUtil;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a text held by a payload in a one-line field. Empty text is saved as null, other text
 * trimmed.
 */
public abstract class AbstractStringPlugin extends AbstractEditorPluginState {

	private JTextField editor;

	protected AbstractStringPlugin(AssetContext assetContext) {
		super(assetContext);
	}

	/**
	 * @return the text held by the payload.
	 */
	protected abstract String getPayloadValue();

	/**
	 * Puts the text into the payload.
	 */
	protected abstract void setPayloadValue(String value);

	/**
	 * @return whether the payload holds no text.
	 */
	protected boolean isPayloadEmpty() {
		return StrUtil.isEmpty(getPayloadValue());
	}

	protected JComponent getComponent() {
		if (editor == null) {
			editor = new JTextField();
			editor.setText(isPayloadEmpty() ? "" : getPayloadValue());
			editor.setCaretPosition(0);
		}
		return editor;
	}

	/**
	 * @return the text in the field.
	 */
	public String getText() {
		getComponent();
		return editor.getText();
	}

	public Object getValue() {
		return getText();
	}

	protected void registerFireChange() {
		editor.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				fireChange();
			}

			public void removeUpdate(DocumentEvent e) {
				fireChange();
			}

			public void changedUpdate(DocumentEvent e) {
				fireChange();
			}
		});
	}

	public boolean hasChanged() {
		return editor != null && StringPlugin.areDifferent(isPayloadEmpty() ? null : getPayloadValue(), editor.getText());
	}

	public void updatePayload() {
		if (editor == null) {
			return;
		}
		String text = editor.getText();
		setPayloadValue(StrUtil.isEmpty(text) ? null : text.trim());
	}
}
