package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a text held by a payload in a combo box that offers values to choose from (made by the
 * subclass). Empty text is saved as null, other text trimmed.
 */
public abstract class AbstractPrefillComboPlugin extends AbstractEditorPluginState {

	private PrefillCombo editor;

	private JComponent component;

	protected AbstractPrefillComboPlugin(AssetContext assetContext) {
		super(assetContext);
	}

	/**
	 * @return the combo box, with the values it offers.
	 */
	protected abstract PrefillCombo createPrefillCombo();

	/**
	 * @return the text held by the payload.
	 */
	protected abstract String getPayloadValue();

	/**
	 * Puts the text into the payload.
	 */
	protected abstract void setPayloadValue(String value);

	/**
	 * @return the combo box.
	 */
	protected PrefillCombo getEditor() {
		if (editor == null) {
			editor = createPrefillCombo();
			String value = getPayloadValue();
			editor.setText(value == null ? "" : value);
		}
		return editor;
	}

	/**
	 * @return the text in the combo box.
	 */
	public String getText() {
		return getEditor().getText();
	}

	protected JComponent getComponent() {
		if (component == null) {
			Component c = getEditor().getComponent();
			if (c instanceof JComponent) {
				component = (JComponent) c;
			} else {
				JPanel panel = new JPanel(new BorderLayout());
				panel.setOpaque(false);
				panel.add(c, BorderLayout.CENTER);
				component = panel;
			}
		}
		return component;
	}

	public Object getValue() {
		return getText();
	}

	protected void registerFireChange() {
		getEditor().addDocumentListener(new DocumentListener() {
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
		return editor != null && StringPlugin.areDifferent(getPayloadValue(), editor.getText());
	}

	public void updatePayload() {
		if (editor != null) {
			String text = editor.getText();
			setPayloadValue(StrUtil.isEmpty(text) ? null : text.trim());
		}
	}
}
