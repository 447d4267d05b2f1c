package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.payload.generic.StringPayload;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Edits the text of a string payload in a text area, or, with an editor type, in a syntax editor.
 * The text is saved as it is; empty text is saved as null.
 */
public class MediumStringPlugin extends AbstractNoncompactEditorPluginState {

	private final StringPayload payload;

	private final EditorType editorType;

	private JTextArea textArea;

	private NetBeansEditorPanel editorPanel;

	private JComponent component;

	public MediumStringPlugin(AssetContext assetContext, StringPayload payload) {
		this(assetContext, payload, null);
	}

	/**
	 * @param editorType the syntax of the text, or null for plain text.
	 */
	public MediumStringPlugin(AssetContext assetContext, StringPayload payload, EditorType editorType) {
		super(assetContext);
		this.payload = payload;
		this.editorType = editorType;
	}

	public JComponent getComponent() {
		if (component == null) {
			String text = payload.getString() == null ? "" : payload.getString();
			Document document;
			if (editorType != null) {
				editorPanel = new NetBeansEditorPanel(editorType);
				editorPanel.setText(text);
				editorPanel.setCaretPosition(0);
				document = editorPanel.getDocument();
				component = editorPanel;
			} else {
				textArea = new JTextArea(text);
				textArea.setCaretPosition(0);
				document = textArea.getDocument();
				JScrollPane scrollPane = new JScrollPane(textArea);
				scrollPane.setPreferredSize(new Dimension(400, 150));
				component = scrollPane;
			}
			document.addDocumentListener(new DocumentListener() {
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
		return component;
	}

	private String getText() {
		if (editorPanel != null) {
			return editorPanel.getText();
		}
		return textArea == null ? null : textArea.getText();
	}

	public Object getValue() {
		return getText();
	}

	protected void clearComponent() {
		component = null;
		textArea = null;
		editorPanel = null;
	}

	protected boolean doHasChanged() {
		return component != null && StringPlugin.areDifferent(payload.getString(), getText());
	}

	protected void doUpdatePayload() {
		if (component != null) {
			String text = getText();
			payload.setString(StrUtil.isEmpty(text) ? null : text);
		}
	}

	protected String doIsEditorValid() {
		return null;
	}
}
