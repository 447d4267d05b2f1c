package com.obvelor.lisa.asset.payload.editor;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Edits a file name held by a payload: a field and a button opening a file chooser.
 */
public abstract class AbstractFileNameEditorPlugin extends AbstractEditorPluginState {

	private final SimpleFileFilter fileFilter;

	private JPanel panel;

	private JTextField field;

	/**
	 * @param prefillKey the key of the remembered names, or null.
	 * @param fileFilter the files offered, or null for all.
	 */
	protected AbstractFileNameEditorPlugin(AssetContext assetContext, String prefillKey, SimpleFileFilter fileFilter) {
		super(assetContext);
		this.fileFilter = fileFilter;
	}

	/**
	 * @return the file name held by the payload.
	 */
	protected abstract String getPayloadValue();

	/**
	 * Puts the file name into the payload.
	 */
	protected abstract void setPayloadValue(String fileName);

	protected JComponent getComponent() {
		if (panel == null) {
			field = new JTextField(getPayloadValue() == null ? "" : getPayloadValue());
			field.setCaretPosition(0);
			JButton browse = new JButton("...");
			browse.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					JFileChooser chooser = new JFileChooser();
					if (fileFilter != null) {
						chooser.setFileFilter(fileFilter);
					}
					String current = field.getText();
					if (!StrUtil.isEmpty(current)) {
						chooser.setSelectedFile(new File(current));
					}
					if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
						field.setText(chooser.getSelectedFile().getPath());
					}
				}
			});
			panel = new JPanel(new BorderLayout());
			panel.setOpaque(false);
			panel.add(field, BorderLayout.CENTER);
			panel.add(browse, BorderLayout.EAST);
		}
		return panel;
	}

	public Object getValue() {
		getComponent();
		return field.getText();
	}

	protected void registerFireChange() {
		field.getDocument().addDocumentListener(new DocumentListener() {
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
		return field != null && StringPlugin.areDifferent(getPayloadValue(), field.getText());
	}

	public void updatePayload() {
		if (field != null) {
			String text = field.getText();
			setPayloadValue(StrUtil.isEmpty(text) ? null : text.trim());
		}
	}
}
