package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A dialog asking for one or more file or folder locations: a prompt, a field and a browse button
 * for each, a help text above them, and OK / Cancel.
 */
public class OpenFolderDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JTextField[] fields;
	private final OkCancelPanel okCancel = new OkCancelPanel();

	/**
	 * @param owner the owner window
	 * @param title the title
	 * @param prompts the prompt of each location
	 * @param locations the starting value of each location (may be null or hold nulls)
	 * @param foldersOnly whether folders (not files) are chosen with the browse buttons
	 * @param help the help text shown above the fields, or null
	 * @param modal whether the dialog is modal
	 */
	public OpenFolderDialog(Frame owner, String title, String[] prompts, String[] locations, boolean foldersOnly, String help, boolean modal) {
		super(owner, title, modal);
		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		fields = new JTextField[prompts.length];
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		for (int i = 0; i < prompts.length; i++) {
			final JTextField tf = new JTextField(locations != null && i < locations.length && locations[i] != null ? locations[i] : "", 30);
			fields[i] = tf;
			JButton browse = new JButton(ModuleLegacy.resources.getIcon("icon.folder-empty"));
			browse.addActionListener(e -> {
				JFileChooser fc = new JFileChooser(tf.getText().trim().length() > 0 ? new File(tf.getText().trim()) : null);
				fc.setFileSelectionMode(foldersOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_AND_DIRECTORIES);
				if (fc.showOpenDialog(OpenFolderDialog.this) == JFileChooser.APPROVE_OPTION) {
					tf.setText(fc.getSelectedFile().getAbsolutePath());
				}
			});
			gbc.gridy = i;
			gbc.gridx = 0;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.WEST;
			fieldsPanel.add(new JLabel(prompts[i]), gbc);
			gbc.gridx = 1;
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			fieldsPanel.add(tf, gbc);
			gbc.gridx = 2;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			fieldsPanel.add(browse, gbc);
		}

		JPanel whole = new JPanel(new BorderLayout());
		whole.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		if (help != null) {
			JTextArea helpText = new JTextArea(help);
			helpText.setEditable(false);
			helpText.setLineWrap(true);
			helpText.setWrapStyleWord(true);
			helpText.setOpaque(false);
			whole.add(helpText, BorderLayout.NORTH);
		}
		whole.add(fieldsPanel, BorderLayout.CENTER);
		okCancel.setActOnDialog(this);
		whole.add(okCancel, BorderLayout.SOUTH);
		setContentPane(whole);
		pack();
	}

	/** whether the dialog was closed with OK */
	public boolean isOkToContinue() {
		return !okCancel.isCanceled();
	}

	/** the locations entered, one per prompt */
	public String[] getFileLocations() {
		String[] result = new String[fields.length];
		for (int i = 0; i < fields.length; i++) {
			result[i] = fields[i].getText();
		}
		return result;
	}
}
